/*
 * Checks the device prerequisites for location features and reports each failure to the error
 * listener held in a ReceiverRegistry. checkBasicFeatures runs the geolocation checks and then the
 * Play Services check. Each failing check posts its own Runnable through the registry, so one call
 * can produce several onError callbacks, or none when everything passes.
 */
package com.weldator.android;

import android.content.Context;

class ErrorChecker {

    private final Context context;

    ErrorChecker(Context context) {
        this.context = context;
    }

    private void checkGeoLocation(ReceiverRegistry<WeldaTor.IErrorListener> errorCarrier) {
        Logger.debug("ERROR_MANAGEMENT", "checkGeoLocation() called");

        // The listener is read once, before any posting, so every Runnable below calls the
        // listener that was registered when this check ran.
        final WeldaTor.IErrorListener listener = errorCarrier.getReceiver();

        //fine_location
        if (!PermissionUtils.isFineLocationGranted(context)) {
            Logger.debug("ERROR_MANAGEMENT", "returning error: " + WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED);
            errorCarrier.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED);
                }
            }, listener);
        }

        //background_location
        if(!PermissionUtils.isBackgroundLocationOk(context)) {
            Logger.debug("ERROR_MANAGEMENT", "returning error: " + WeldaTor.RequestResult.BACKGROUND_GEOLOCATION_PERMISSION_NOT_GRANTED);
            errorCarrier.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(WeldaTor.RequestResult.BACKGROUND_GEOLOCATION_PERMISSION_NOT_GRANTED);
                }
            }, listener);
        }

        //location_available
        if (!LocationUtils.isLocationAvailable(context)) {
            Logger.debug("ERROR_MANAGEMENT", "returning error: " + WeldaTor.RequestResult.GEOLOCATION_UNAVAILABLE);
            errorCarrier.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(WeldaTor.RequestResult.GEOLOCATION_UNAVAILABLE);
                }
            }, listener);
        }
    }

    private void checkPlayServices(ReceiverRegistry<WeldaTor.IErrorListener> errorCarrier) {
        Logger.debug("ERROR_MANAGEMENT", "checkPlayServices() called");

        WeldaTor.RequestResult response = PlayServicesChecker.checkPlayServices(context);
        // Only a non-SUCCESS result is reported, and the listener is fetched only in that case.
        if (response != WeldaTor.RequestResult.SUCCESS) {
            final WeldaTor.IErrorListener listener = errorCarrier.getReceiver();
            // The result is copied into a final local so that the anonymous Runnable can capture
            // it.
            final WeldaTor.RequestResult result = response;
            Logger.debug("ERROR_MANAGEMENT", "returning error: " + result);
            errorCarrier.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(result);
                }
            }, listener);
        }
    }

    void checkBasicFeatures(ReceiverRegistry<WeldaTor.IErrorListener> errorCarrier) {
        Logger.debug("ERROR_MANAGEMENT", "checkBasicFeatures() called");

        // Geolocation errors are posted before Play Services errors, so they reach the listener in
        // that order.
        checkGeoLocation(errorCarrier);
        checkPlayServices(errorCarrier);
    }
}
