/*
 * Singleton reporting whether the device is interactive through PowerManager, answering true when
 * no context or no PowerManager is available.
 */
package com.weldator.android;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * An utility class used to check if the screen is on or not.
 */
class ScreenStateChecker {

    private static volatile ScreenStateChecker instance = null;

    private ScreenStateChecker() { }

    /**
     * Double-checked locking on a volatile field creates one instance even when first calls are
     * concurrent.
     */
    static ScreenStateChecker getInstance() {
        if (instance == null) {
            synchronized (ScreenStateChecker.class) {
                if (instance == null) {
                    instance = new ScreenStateChecker();
                }
            }
        }
        return instance;
    }

    synchronized boolean isScreenOn(Context context) {
        if (context == null) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            Logger.error("UTILITY-SCREEN", "Null system service");
            return true;
        }

        // KitKat Watch and later use isInteractive; older versions fall back to isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }

}
