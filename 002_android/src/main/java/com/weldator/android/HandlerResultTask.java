/*
 * Each getHandler call returns a new Handler bound to the calling thread's Looper.
 */
package com.weldator.android;

import android.os.Handler;

abstract class HandlerResultTask<Result> extends BackgroundTask<Result> {

    @Override
    public Handler getHandler() {
        return new Handler();
    }

}
