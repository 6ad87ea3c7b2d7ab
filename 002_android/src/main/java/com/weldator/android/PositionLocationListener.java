/*
 * Filters incoming location fixes and turns those that pass into Position objects for a callback.
 * onLocationChanged runs the time, accuracy and Wi-Fi checks in that order, stopping at the first
 * failure, then builds a Position through Position.PositionFactory with the service's consent map.
 * The passive flag is fixed at construction. It tightens the age and accuracy checks and is
 * stamped onto each delivered position, whose motion activity is set to UNKNOWN.
 */
package com.weldator.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.TimeUnit;

class PositionLocationListener implements LocationListener {

    private final PositionCallback callback;
    private final boolean passive;
    private final Context context;

    PositionLocationListener(Context context, PositionCallback callback, boolean passive) {
        this.callback = callback;
        this.passive = passive;
        this.context = context;
    }

    /**
     * Only network-provider fixes are examined, and only when
     * LocationUtils.canUseNetworkLocation(context) is true; fixes from any other provider pass.
     * Without fine location permission the scan results are not read and the fix is dropped.
     */
    private boolean passesWifiCheck(Location location) {
        Logger.debug("POSITIONING-DETECTION", "checkWiFi() called");
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) &&
                LocationUtils.canUseNetworkLocation(context)) {

            WifiManager wifiManager = (WifiManager) context
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            List<ScanResult> scanResults = wifiManager.getScanResults();
            Logger.debug("POSITIONING-DETECTION", "network position with active wifi networks: " + scanResults.size());
            if (scanResults.size() == 1 && location.getAccuracy() < 100f) {
                //a single visible wifi network with accuracy below 100 is taken as the test wifi
                Logger.warning("POSITIONING-DETECTION", "Position dropped in listener because test wifi");
                return false;
            }
        }
        return true;
    }

    private boolean passesTimeCheck(Location location) {
        // Compares the fix's boot-based time with the system's, so a fix stamped after the current
        // elapsed real time is rejected outright.
        long locationElapsedRealtimeMillis = TimeUnit.MILLISECONDS.convert(location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        long systemElapsedRealtimeMillis = SystemClock.elapsedRealtime();
        if (locationElapsedRealtimeMillis > systemElapsedRealtimeMillis) {
            Logger.debug("POSITIONING-DETECTION", "Location dropped in Listener because location elapsed real time is major than system elapsed real time, locationElapsedRealtimeMillis: " + locationElapsedRealtimeMillis + ", systemElapsedRealtimeMillis: " + systemElapsedRealtimeMillis);
            return false;
        }

        long locationTimeMillis = location.getTime();
        long systemTimeMillis = System.currentTimeMillis();

        //give 10 seconds of margin
        if (locationTimeMillis > systemTimeMillis + 10000) {
            Logger.debug("POSITIONING-DETECTION", "Location dropped in Listener because location time is major than system time, locationTimeMillis: " + locationTimeMillis + ", systemTimeMillis: " + systemTimeMillis);
            return false;
        }

        // Age uses the elapsed real-time clock, which wall-clock changes don't affect; a passive
        // fix 31,000 ms old is dropped, while an active fix of any age passes here.
        long positionAge = systemElapsedRealtimeMillis - locationElapsedRealtimeMillis;
        if (passive && positionAge > 30000) {
            Logger.debug("POSITIONING-DETECTION", "Passive dropped in Listener because too old: " + positionAge);
            return false;
        }
        return true;
    }

    private boolean passesAccuracyCheck(Location location) {
        // Active fixes skip this check, and a passive fix at exactly 100 m passes.
        if (passive && location.getAccuracy() > 100f) {
            Logger.debug("POSITIONING-DETECTION", "Passive dropped in Listener due to bad accuracy: " + location.getAccuracy());
            return false;
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        String locationStringified = "null";
        // Serialization to JSON only feeds the debug logs; any exception is swallowed so the fix
        // is still processed, and the logs then show "null".
        try {
            locationStringified = new Gson().toJson(location);
            Logger.debug("POSITIONING-DETECTION", "Called onLocationChanged, location: " + locationStringified);
        } catch (Exception ignored) {
        }

        if (!passesTimeCheck(location)) {
            Logger.debug("POSITIONING-DETECTION", "LOCATION DROPPED: " + locationStringified);
            return;
        }
        if (!passesAccuracyCheck(location)) {
            Logger.debug("POSITIONING-DETECTION", "LOCATION DROPPED: " + locationStringified);
            return;
        }

        if (!passesWifiCheck(location)) {
            Logger.debug("POSITIONING-DETECTION", "LOCATION DROPPED: " + locationStringified);
            return;
        }

        //LOCATION PASSED TIME AND ACCURACY CHECKS
        Position position = new Position.PositionFactory(WeldaTorService.getInstance(context).loadConsentMap()).fromLocation(location);

        // PositionFactory may return null for a location, and such fixes are dropped without a log
        // entry.
        if (position == null) {
            return;
        }
        position.isPassive = passive;
        position.motionActivity = WeldaTor.MotionActivity.Type.UNKNOWN.name();
        callback.onPositionLocation(position, location);
    }

    /**
     * Status and provider enable/disable events are ignored; only location updates are acted on.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
