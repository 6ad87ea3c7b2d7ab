/*
 * Chains onto a thread's existing uncaught-exception handler. install captures the current handler
 * before replacing it, so on a crash the report is first saved through CrashLogManager and the
 * throwable is then passed to the captured handler.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Exception handler that stores crash logs in a file (@see {@link CrashLogManager})
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previousHandler;
    private final Context context;

    private CrashHandler(Context context) {
        this.context = context;
    }

    static void install(Context context, Thread thread) {
        CrashHandler handler = new CrashHandler(context);
        handler.previousHandler = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(handler);
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        Logger.debug("CRASH", "Storing crash log");
        boolean saved = CrashLogManager.saveCrashReport(thread, throwable, context);
        if(!saved) Logger.error("CRASH", "Error while storing crash log");
        // Delegation runs whether or not saving succeeded.
        previousHandler.uncaughtException(thread, throwable);
    }

}
