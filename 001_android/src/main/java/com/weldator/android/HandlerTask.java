/*
 * Background task whose getHandler returns a newly created Handler.
 */
package com.weldator.android;

import android.os.Handler;

abstract class HandlerTask<Result> extends BackgroundTask<Result> {

    @Override
    public Handler getHandler() {
        return new Handler();
    }
}
