package com.weldator.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

class WifiUtil {

    /**
     * Checks if wifi is enabled.
     * @param contextReference Context
     * @return true if Wifi is enabled
     */
    static boolean isWifiEnabled(Context contextReference) {
        if(contextReference == null) {
            return false;
        }
        // The system service is looked up through the application context, not the given one, so
        // the returned manager does not hold on to the caller's context.
        WifiManager wifiManager = (WifiManager)contextReference.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Checks if wifi scanning is always available, even with wifi disabled.
     * @param contextReference Context
     * @return true if wifi scanning is always available
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static boolean isScanAlwaysAvailable(Context contextReference) {
        if(contextReference == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager)contextReference.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SDK check comes first so that isScanAlwaysAvailable is never called below
        // JELLY_BEAN_MR2; short-circuiting makes this return false there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiManager.isScanAlwaysAvailable();
    }

    /**
     * Checks if it's possible to use wifi.
     * @param contextReference Context
     * @return true if it's possible to use wifi (connect to APs or/and scan APs)
     */
    static boolean isWifiUsable(Context contextReference) {
        if(contextReference == null) {
            return false;
        }
        // Wifi counts as usable while switched off if scan-always is on, since scanning is still
        // possible.
        return isWifiEnabled(contextReference) || isScanAlwaysAvailable(contextReference);
    }

    /**
     * Sets wifi enabled/disabled.
     * @param enabled True to set wifi enabled, false to set it disabled
     */
    static void setWifiEnabled(Context contextReference, boolean enabled) {
        if(contextReference == null) {
            return;
        }
        WifiManager wifiManager = (WifiManager)contextReference.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Any exception from the system call is logged and swallowed; the caller gets no result.
        try {
            wifiManager.setWifiEnabled(enabled);
        } catch(Exception ex) {
            Logger.error("WIFI_UTIL", "Exception while activating wifi");
        }
    }

}
