/*
 * Registers fused-location updates and receives them as broadcasts, filtering each fix before
 * handing it on as a Position. requestLocationUpdates picks the balanced or high-accuracy request
 * from TrackingSettings. It registers both a PendingIntent and a main-looper callback, then
 * unregisters the other mode's PendingIntent. onReceive stops all registrations if the SDK is
 * inactive, and starts the service if it is not running. It then checks the intent action and
 * extracts the LocationResult. Each fix is dropped if it fails the timestamp check, the Wi-Fi
 * check or Position building, and the rest go to positionHandler.
 */
package com.weldator.android;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "LOCATION-UPDATE-RECEIVER";

    /**
     * Accuracy limit, in metres, below which checkWiFi drops a network fix seen with exactly one
     * Wi-Fi scan result.
     */
    private static final float MIN_CELLULAR_ACCURACY = 100f;

    private static final String ACTION_PROCESS_BALANCED_POWER_UPDATES =
            "com.weldator.android.locationUpdatesPendingIntent.action.PROCESS_BALANCED_POWER_UPDATES";

    private static final String ACTION_PROCESS_HIGH_ACCURACY_UPDATES =
            "com.weldator.android.locationUpdatesPendingIntent.action.PROCESS_HIGH_ACCURACY_UPDATES";

    /**
     * All times here are in milliseconds: 30 s interval, 60 s maximum wait, and 60 s expiration
     * for the single request.
     */
    private static final int LOCATION_REQUEST_INTERVAL = 30000;
    private static final int LOCATION_REQUEST_FASTEST_INTERVAL = LOCATION_REQUEST_INTERVAL;
    private static final int LOCATION_REQUEST_MAX_WAIT_TIME = LOCATION_REQUEST_INTERVAL * 2;
    private static final int SINGLE_LOCATION_REQUEST_EXPIRATION_DURATION = LOCATION_REQUEST_INTERVAL * 2;

    /**
     * Does nothing beyond the superclass call. It is registered next to the PendingIntent in
     * requestLocationUpdates and removed in removeAllLocationUpdates, so both places must use this
     * same instance.
     */
    private static final LocationCallback foregroundLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);
        }
    };

    /**
     * Shared static request objects. requestLocationUpdates overwrites the fastest interval and
     * maximum wait on them each call, so their values reflect the most recent call.
     */
    private static final LocationRequest balancedPowerLocationRequest = LocationRequest.create()
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(LOCATION_REQUEST_INTERVAL);

    private static final LocationRequest highAccuracyLocationRequest = LocationRequest.create()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setInterval(LOCATION_REQUEST_INTERVAL);

    /**
     * Delivers at most one fix and expires after 60000 ms if none arrives.
     */
    private static final LocationRequest highAccuracySingleLocationRequest = LocationRequest.create()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setNumUpdates(1)
            .setExpirationDuration(SINGLE_LOCATION_REQUEST_EXPIRATION_DURATION);

    /**
     * Returns the {@link PendingIntent} to pass into the request location updates call.
     */
    private static PendingIntent getBalancedPowerLocationsPendingIntent(Context context) {

        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(ACTION_PROCESS_BALANCED_POWER_UPDATES);

        // From Android 12 (S) a PendingIntent must state its mutability. FLAG_MUTABLE lets the
        // location service add the result extras. FLAG_UPDATE_CURRENT reuses the existing intent
        // for the same request code.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code 274 keeps this PendingIntent distinct from the other two. Removal rebuilds
        // the same action and code so it matches the registration.
        return PendingIntent.getBroadcast(context, 274, intent, flags);
    }

    /**
     * Returns the {@link PendingIntent} to pass into the request location updates call.
     */
    private static PendingIntent getHighAccuracyLocationsPendingIntent(Context context) {

        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(ACTION_PROCESS_HIGH_ACCURACY_UPDATES);

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getBroadcast(context, 634, intent, flags);
    }

    /**
     * Returns the {@link PendingIntent} to pass into the request single location with high accuracy call.
     */
    private static PendingIntent getSingleHighAccuracyLocationPendingIntent(Context context) {

        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        // Uses the high-accuracy action so onReceive accepts it and labels it GPS. The separate
        // request code 739 keeps it apart from the continuous high-accuracy registration.
        intent.setAction(ACTION_PROCESS_HIGH_ACCURACY_UPDATES);

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getBroadcast(context, 739, intent, flags);
    }

    /**
     * Cancels all three PendingIntent registrations and the callback, whichever mode was active.
     */
    private static void removeAllLocationUpdates(Context context) {
        removeSingleHighAccuracyLocationUpdate(context);
        removeBalancedPowerLocationsUpdates(context);
        removeHighAccuracyLocationsUpdates(context);
        LocationServices.getFusedLocationProviderClient(context)
                .removeLocationUpdates(foregroundLocationCallback);
    }

    private static void removeSingleHighAccuracyLocationUpdate(Context context) {
        LocationServices.getFusedLocationProviderClient(context)
                .removeLocationUpdates(getSingleHighAccuracyLocationPendingIntent(context));
    }

    private static void removeBalancedPowerLocationsUpdates(Context context) {
        LocationServices.getFusedLocationProviderClient(context)
                .removeLocationUpdates(getBalancedPowerLocationsPendingIntent(context));
    }

    private static void removeHighAccuracyLocationsUpdates(Context context) {
        LocationServices.getFusedLocationProviderClient(context)
                .removeLocationUpdates(getHighAccuracyLocationsPendingIntent(context));
    }

    /**
     * Requests location updates from the fused location provider.
     */
    static void requestLocationUpdates(Context context) {

        boolean balancedPowerAccuracy = TrackingManager.TrackingSettings.getBalancedPowerAccuracy();
        boolean wakeUpsReduction = TrackingManager.TrackingSettings.getWakeUpsReduction();

        LocationRequest locationRequest = balancedPowerAccuracy ? balancedPowerLocationRequest : highAccuracyLocationRequest;

        // With wake-up reduction, a 30 s fastest interval and a 60 s maximum wait let the provider
        // batch about two fixes per delivery. Otherwise fixes may come every 5 s and are not
        // batched.
        if (wakeUpsReduction) {
            locationRequest.setFastestInterval(LOCATION_REQUEST_FASTEST_INTERVAL).setMaxWaitTime(LOCATION_REQUEST_MAX_WAIT_TIME);
        } else {
            locationRequest.setFastestInterval(5000).setMaxWaitTime(0);
        }

        PendingIntent pendingIntent = balancedPowerAccuracy ? getBalancedPowerLocationsPendingIntent(context) : getHighAccuracyLocationsPendingIntent(context);

        try {
            // Both registrations share one request. If location permission is missing, the
            // SecurityException is only printed, and the method still removes the other mode's
            // intent and logs.
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, pendingIntent);
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, foregroundLocationCallback, Looper.getMainLooper());

        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Remove unused pending intent
        if (balancedPowerAccuracy)
            removeHighAccuracyLocationsUpdates(context);
        else
            removeBalancedPowerLocationsUpdates(context);

        Logger.debug(TAG, "Requested location updates: " + locationRequest);

    }

    static void requestSingleLocationWithHighAccuracy(Context context) {
        try {
            LocationServices.getFusedLocationProviderClient(context)
                    .requestLocationUpdates(highAccuracySingleLocationRequest,
                            getSingleHighAccuracyLocationPendingIntent(context));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only network-provider fixes are inspected, and only when network location is usable. Such a
     * fix fails if fine location permission is missing, or if exactly one Wi-Fi scan result exists
     * and accuracy is under 100 m. Every other fix passes.
     */
    private boolean checkWiFi(Location location, Context context) {

        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && LocationUtils.canUseNetworkLocation(context)) {

            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Reading Wi-Fi scan results requires location permission, so the check stops here
            // without it.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            List<ScanResult> wifiNet = wm.getScanResults();

            Logger.debug(TAG,"network position with active wifi networks: " + wifiNet.size());

            if (wifiNet.size() == 1 && location.getAccuracy() < MIN_CELLULAR_ACCURACY) {
                Logger.warning(TAG, "Position dropped in listener because test wifi");
                return false;
            }
        }

        return true;
    }

    private boolean checkTimestamp(Location location) {

        // The conversion truncates nanoseconds to whole milliseconds.
        long locationElapsedRealtimeMillis = TimeUnit.MILLISECONDS.convert(location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        long systemElapsedRealtimeMillis = SystemClock.elapsedRealtime();

        // A fix stamped later than the device's current uptime clock is rejected.
        if (locationElapsedRealtimeMillis > systemElapsedRealtimeMillis) {
            Logger.debug(TAG, "Location dropped in Listener because location elapsed real time is major than system elapsed real time, locationElapsedRealtimeMillis: " + locationElapsedRealtimeMillis + ", systemElapsedRealtimeMillis: " + systemElapsedRealtimeMillis);
            return false;
        }

        long locationTimeMillis = location.getTime();
        long systemTimeMillis = System.currentTimeMillis();

        // For example, with system time 1,000,000 ms, fixes are accepted up to 1,010,000 ms.
        long maxMillisSurplus = 10000; // the maximum number of milliseconds to allow received location to be above system time

        if (locationTimeMillis > systemTimeMillis + maxMillisSurplus) {
            Logger.debug(TAG, "Location dropped in Listener because location time is major than system time, locationTimeMillis: " + locationTimeMillis + ", systemTimeMillis: " + systemTimeMillis);
            return false;
        }

        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Sets the preference context and log flags before the service or Logger is used in this
        // receiver call.
        PreferenceStore.setContext(context.getApplicationContext());
        PermissionUtils.loadLogFlags(context);

        Logger.debug(TAG, "Received location update broadcast message");

        WeldaTorService service = WeldaTorService.getInstance(context);

        // Broadcasts can still arrive after the SDK is disabled; removing every registration stops
        // further deliveries.
        if (!service.isSdkActive()) {
            Logger.debug(TAG, "SDK is disabled, removing location updates...");
            // All registrations are cancelled so broadcasts stop while the SDK is off.
            removeAllLocationUpdates(context);
            Logger.debug(TAG, "Location updates removed");
            return;
        }

        // If the service cannot start, the locations in this broadcast are discarded.
        if (!service.isRunning()) {
            Logger.debug(TAG, "Service not running. Starting...");
            boolean started = service.start();
            if (!started) {
                Logger.debug(TAG, "Service NOT started");
                return;
            } else {
                Logger.debug(TAG, "Service started");
            }
        }

        // The null check comes after the service start, so even a null intent can start the
        // service.
        if (intent == null) {
            Logger.error(TAG, "Received a null intent");
            return;
        }

        // Accepts only the two actions. The single high-accuracy request shares the high-accuracy
        // action.
        if (!ACTION_PROCESS_HIGH_ACCURACY_UPDATES.equals(intent.getAction()) &&
                !ACTION_PROCESS_BALANCED_POWER_UPDATES.equals(intent.getAction())){
            Logger.error(TAG, "Received a wrong intent action");
            return;
        }

        // Returns null when the intent carries no location result.
        LocationResult result = LocationResult.extractResult(intent);

        if (result == null) {
            Logger.error(TAG, "Result is null after intent extraction");
            return;
        }

        Logger.debug(TAG, "Number of received locations: " + result.getLocations().size());

        for (Location location : result.getLocations()) {

            if (location == null) {
                Logger.error(TAG, "Receive a null location");
                continue;
            }

            Logger.debug(TAG, "Received new location: " + location.toString());
            Logger.debug(TAG, "Received new location with time: " + new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(new Date(location.getTime())));

            if (!checkTimestamp(location)) {
                Logger.debug(TAG, "LOCATION DROPPED: " + location.toString());
                continue;
            }

            if (!checkWiFi(location, context)) {
                Logger.debug(TAG, "LOCATION DROPPED: " + location.toString());
                continue;
            }

            // A builder is created for each fix, reloading the consent map each time. fromLocation
            // returning null drops the fix.
            Position.PositionFactory positionBuilder = new Position.PositionFactory(WeldaTorService.getInstance(context).loadConsentMap());
            Position position = positionBuilder.fromLocation(location);

            if (position == null) {
                Logger.debug(TAG, "LOCATION DROPPED: " + location.toString());
                continue;
            }

            // The provider comes from the broadcast action, not from the Location. High-accuracy
            // and single-request fixes are labelled GPS, and balanced ones network.
            position.provider = intent.getAction().equals(ACTION_PROCESS_HIGH_ACCURACY_UPDATES) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            position.motionActivity = WeldaTor.MotionActivity.Type.UNKNOWN.name();
            service.mainModule.activityStore.positionHandler.handlePosition(position, location);
        }
    }
}
