package com.weldator.android;

import android.os.Handler;

abstract class HandlerTask<Result> extends AsyncBase<Result> {

    /**
     * The no-argument Handler binds to the Looper of the thread calling this, which must have one.
     */
    @Override
    public Handler createHandler() {
        return new Handler();
    }
}
