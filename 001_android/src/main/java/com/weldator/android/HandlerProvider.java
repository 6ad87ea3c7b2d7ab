/*
 * Supplies an Android Handler that callers can post work to.
 */
package com.weldator.android;

import android.os.Handler;

interface HandlerProvider {
    Handler getHandler();
}
