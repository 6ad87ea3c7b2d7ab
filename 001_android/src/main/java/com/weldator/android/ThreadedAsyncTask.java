package com.weldator.android;

import android.content.Context;

/**
 * Each task runs on a new thread with the crash handler of the given context installed.
 */
abstract class ThreadedAsyncTask<Result> extends BackgroundTask<Result> {

    private final Context context;

    ThreadedAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void runOnExecutor(Runnable runnable) {
        Thread t = new Thread(runnable);
        CrashHandler.install(context, t);
        t.start();
    }

}
