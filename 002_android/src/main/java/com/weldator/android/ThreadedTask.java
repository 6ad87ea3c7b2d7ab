/*
 * Runs a task on a new thread with a crash handler installed, holding a wake lock from the start
 * of the run until onResult has been called.
 */
package com.weldator.android;

import android.content.Context;

abstract class ThreadedTask<Result> extends ThreadedTaskBase<Result> {
    private final WakeLockHolder wakeLock;

    ThreadedTask(Context context) {
        super(context);
        this.wakeLock = new WakeLockHolder(context, getClass().getName());
    }

    @Override
    protected void runOnExecutor(Runnable runnable) {
        this.wakeLock.acquire();

        Thread uploadThread = new Thread(runnable);
        CrashHandler.install(context, uploadThread);

        uploadThread.start();
    }

    /**
     * Subclasses receive results here instead of overriding onPostExecute.
     */
    protected abstract void onResult(Result result);

    @Override
    protected void onPostExecute(Result result) {
        onResult(result);
        this.wakeLock.release();
    }
}
