/*
 * Checks whether the device location settings satisfy a high-accuracy request and, when the user
 * can fix them, shows the system resolution dialog before finishing. It finishes with RESULT_OK
 * when the settings already satisfy the request, when the check fails in a way that cannot be
 * resolved, and when the resolution dialog returns. Only a failure to launch the dialog yields
 * RESULT_CANCELED.
 */
package com.weldator.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GeoLocationRequestActivity extends Activity {

    static final String LOG_TAG = "ERROR_MANAGEMENT";
    public static final int LOCATION_REQUEST_CODE = 0;

    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(LOG_TAG, "GeoLocationRequestActivity onCreate()");
        // Keeps touches outside the window from finishing the activity while the check runs.
        this.setFinishOnTouchOutside(false);
        handleError();
    }

    void handleError() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);


        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        task.addOnCompleteListener(this, new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                Logger.info(LOG_TAG, "LocationRequest task completed");
                if (task.getException() != null && task.getException() instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) task.getException();
                        // Launches the dialog; its outcome comes back in onActivityResult with
                        // LOCATION_REQUEST_CODE.
                        resolvable.startResolutionForResult(
                                GeoLocationRequestActivity.this,
                                LOCATION_REQUEST_CODE);
                    } catch (final Exception e) {
                        GeoLocationRequestActivity.this.setResult(Activity.RESULT_CANCELED);
                        GeoLocationRequestActivity.this.finish();

                    }
                } else {

                    GeoLocationRequestActivity.this.setResult(Activity.RESULT_OK);
                    GeoLocationRequestActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(LOG_TAG, "LocationRequest task completed");
        // Returns RESULT_OK for this request code whatever resultCode the dialog gave; any other
        // code leaves the activity open.
        if (requestCode == LOCATION_REQUEST_CODE) {
            GeoLocationRequestActivity.this.setResult(Activity.RESULT_OK);
            GeoLocationRequestActivity.this.finish();
        }
    }
}
