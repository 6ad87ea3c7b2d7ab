/*
 * Supplies an Android Handler through a single accessor.
 */
package com.weldator.android;

import android.os.Handler;

interface HandlerProvider {
    Handler getHandler();
}
