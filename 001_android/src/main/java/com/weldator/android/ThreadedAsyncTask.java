package com.weldator.android;

import android.content.Context;

/**
 * Each task runs on a new thread bound to the given context through LifecycleBinder.
 */
abstract class ThreadedAsyncTask<Result> extends AsyncTaskBase<Result> {

    private final Context context;

    ThreadedAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void startThread(Runnable runnable) {
        Thread t = new Thread(runnable);
        LifecycleBinder.bindThread(context, t);
        t.start();
    }

}
