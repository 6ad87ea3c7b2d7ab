/*
 * Receives activity recognition broadcasts, converts each Google result into a normalized
 * GUActivityRecognitionResult and hands it to the running service's motion activity manager as a
 * sensor update. When the service is not running the broadcast only starts it and that update is
 * dropped. ResultConverter rejects updates whose wall-clock or boot-relative timestamp lies in the
 * future by throwing InvalidTimestampException, which onReceive catches and logs at debug level,
 * so such updates are discarded.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;

/// <summary>
/// Receiver for motion activity updates coming from Google's activity recognition
/// </summary>
public class GUMotionActivityUpdatesReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "MOTION_ACTIVITY_SENSOR_RECEIVER";

    /// <summary>
    /// Called when a new motion activity update is available.
    /// </summary>
    public void onReceive(final Context context, final Intent intent) {
        // Logged through android.util.Log; nothing has been set up from the context yet at this
        // point.
        if (context == null) {
            Log.w("MOTION_ACTIVITY", "Received new update with null context. Return");
            return;
        }
        PreferenceStore.setContext(context.getApplicationContext());
        PermissionUtils.loadLogFlags(context);

        Logger.debug(LOG_TAG, "Motion activity update received");

        WeldaTorService uniqService = WeldaTorService.getInstance(context);
        // check if service is working, if not start the service before using this broadcast
        // receiver
        if (!uniqService.isRunning()) {
            Logger.debug(LOG_TAG, "Service not running. Starting...");

            boolean res = uniqService.start();
            Logger.debug(LOG_TAG, (res == true) ? "Service started" : "Service NOT started");
            return;
        }

        // extractResult returns null when the intent carries no recognition result.
        ActivityRecognitionResult result = com.google.android.gms.location.ActivityRecognitionResult.extractResult(intent);

        if (result == null) {
            Logger.warning(LOG_TAG, "ActivityRecognitionResult.extractResult() returned a null object");
            return;
        }

        try {
            uniqService.mainModule.motionActivity.onNewActivityUpdate((new ResultConverter()).convert(result), ManagerMotionActivity.ActivitySource.SENSOR);
        } catch (ManagerMotionActivity.InvalidTimestampException e) {
            Logger.debug(LOG_TAG, e.getMessage());
        }
    }

    private static final class ResultConverter {

        /**
         * A time equal to now is accepted; only strictly future times throw.
         */
        private long validTime(ActivityRecognitionResult googleUpdate) throws ManagerMotionActivity.InvalidTimestampException {
            long eventTs = googleUpdate.getTime();
            long systemTs = System.currentTimeMillis();
            if (eventTs <= systemTs) {
                return eventTs;
            } else {
                throw new ManagerMotionActivity.InvalidTimestampException(eventTs, systemTs);
            }
        }

        private long validElapsedRealtime(ActivityRecognitionResult googleUpdate) throws ManagerMotionActivity.InvalidTimestampException {
            long eventTs = googleUpdate.getElapsedRealtimeMillis();
            long systemTs = SystemClock.elapsedRealtime();
            if (eventTs <= systemTs) {
                return eventTs;
            } else {
                throw new ManagerMotionActivity.InvalidTimestampException(eventTs, systemTs);
            }
        }

        private GUActivityRecognitionResult convert(ActivityRecognitionResult googleUpdate) throws ManagerMotionActivity.InvalidTimestampException {
            // Arguments are evaluated left to right, so a future boot-relative time is reported
            // before a future wall-clock time.
            GUActivityRecognitionResult guUpdate = new GUActivityRecognitionResult(
                    validElapsedRealtime(googleUpdate),
                    this.validTime(googleUpdate),
                    GUDetectedActivity.getFromGoogleResult(googleUpdate)
            );
            // Scales the top-level confidences, read on Google's 0–100 scale, to sum to 1.
            guUpdate.normalize(1);
            return guUpdate;
        }
    }
}
