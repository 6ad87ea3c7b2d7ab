/*
 * Starts WeldaTorService on any broadcast it receives when the service is not already running,
 * after pointing PreferenceStore and the log flags at the application context.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives boot events and starts {@link WeldaTorService} if it is not running.
 */
public final class GUBootEventReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BOOT";

    /**
     * 60 * 60 * 1000 ms is one hour.
     */
    static final long ALWAYS_ON_REPEATING_INTERVAL_MILLIS = 60 * 60 * 1000;
    static final int ALWAYS_ON_ACTION_CODE = 7194;
    static final String ALWAYS_ON_ACTION = "weldator" + ".intent.action.ALWAYS_ON";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The application context is used because it outlives this receiver.
        PreferenceStore.setContext(context.getApplicationContext());
        PermissionUtils.loadLogFlags(context.getApplicationContext());

        Logger.debug(LOG_TAG, "Intent " + intent.getAction() + " received  - " + intent.toString());

        WeldaTorService uniqService = WeldaTorService.getInstance(context.getApplicationContext());
        if (!uniqService.isRunning()) {
            Logger.debug(LOG_TAG, "Service not running. Starting...");

            // start() reports whether the service started; the outcome is only logged.
            boolean res = uniqService.start();
            Logger.debug(LOG_TAG, (res == true) ? "Service started" : "Service NOT started");
        }
    }
}
