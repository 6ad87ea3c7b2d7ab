package com.weldator.android;

import android.content.Context;

abstract class ThreadedTaskBase<Result> extends HandlerResultTask<Result> {

    protected final Context context;

    ThreadedTaskBase(Context context) {
        this.context = context;
    }

    @Override
    protected void runOnExecutor(Runnable task) {
        // Each task gets its own new thread, with the crash handler installed before it starts.
        Thread thread = new Thread(task);
        CrashHandler.install(context, thread);
        thread.start();
    }

    /**
     * This is left empty on purpose, so subclasses that don't need a post step skip it.
     */
    @Override
    protected void onPostExecute(Result result) {

    }
}
