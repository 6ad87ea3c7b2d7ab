/*
 * Static helpers that read or change the device Wi-Fi state through WifiManager; each one returns
 * false, or does nothing, when the context is null.
 */
package com.weldator.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Wifi detection information
 */
class WifiUtil {

    static boolean isWifiEnabled(Context ctx) {

        if (ctx == null) {
            return false;
        }

        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return wifiManager.isWifiEnabled();
    }

    @TargetApi(18)
    static boolean isScanAlwaysAvailable(Context ctx) {

        if (ctx == null) {
            return false;
        }

        WifiManager wManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The version check runs first and short-circuits, so isScanAlwaysAvailable, which exists
        // only from API 18 (JELLY_BEAN_MR2), is never called on older devices.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && wManager.isScanAlwaysAvailable();
    }

    static boolean isWifiOrScanEnabled(Context ctx) {
        if (ctx == null) {
            return false;
        }

        // True when Wi-Fi is on, or when scanning stays allowed while Wi-Fi is off.
        if (isWifiEnabled(ctx) || isScanAlwaysAvailable(ctx)) {
            return true;
        }

        return false;
    }

    static void setWifiEnabled(Context ctx, boolean enabled) {
        if (ctx == null) {
            return;
        }

        WifiManager wManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Any exception from the toggle is logged and swallowed, so callers get no signal that it
        // failed.
        try {
            wManager.setWifiEnabled(enabled);
        } catch (Exception e) {
            Logger.error("WIFI_UTIL", "Exception while activating wifi");
        }
    }
}
