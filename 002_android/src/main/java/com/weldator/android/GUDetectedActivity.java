/*
 * Represents one detected motion activity type with its confidence and the boot-relative and
 * wall-clock times of detection, built from Google activity recognition results or copied from
 * other instances. It also acts as a block item and queue element and converts itself into the API
 * motion activity model with an ISO start time. Its PersistentView stores the type by enum name
 * and rebuilds the boot-relative time from the wall-clock age when read back.
 */
package com.weldator.android;

import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.gson.Gson;

final class GUDetectedActivity extends ApiClient.BlockItem implements Queue.IElement {


    ManagerMotionActivity.InternalMotionActivity type;
    double confidence;
    long detectionRealTime;
    long detectionTime;
    /**
     * Start position and finished flag are set outside the constructor; PersistentView carries
     * them but cloneActivity does not.
     */
    WeldaTor.GeoPoint startPosition;
    boolean isFinished;


    /**
     * Instantiates a new GUDetectedActivity object.
     *
     * @param activity              the type of the detected activity
     * @param confidence            the likelihood that this activity is correct
     * @param elapsedRealtimeMillis the elapsed realtime when the activity was detected
     * @param time                  the wall-clock time when the activity was detected
     */
    GUDetectedActivity(ManagerMotionActivity.InternalMotionActivity activity, double confidence, long elapsedRealtimeMillis, long time) {
        // A future elapsed realtime is only logged; the value is stored as given.
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtimeMillis > currentElapsedRealtime) {
            Logger.error("MOTION_ACTIVITY", String.format(
                    "Created GUDetectedActivity with elapsedRealTime higher than SystemClock.elapsedRealtime(), %s > %s",
                    elapsedRealtimeMillis,
                    currentElapsedRealtime
            ));
        }
        this.type = activity;
        this.confidence = confidence;
        this.detectionRealTime = elapsedRealtimeMillis;
        this.detectionTime = time;
    }

    /**
     * Returns the first entry whose type is the same constant, or null when none matches.
     */
    static GUDetectedActivity selectFromList(GUDetectedActivity[] activities, ManagerMotionActivity.InternalMotionActivity activityType) {
        for (GUDetectedActivity activity : activities) {
            if (activity.type == activityType) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Builds one activity for each internal type linked to a Google code, reading its confidence
     * on Google's 0–100 scale, where types Google did not report read as 0. All entries share the
     * update's timestamps; the receiver's converter then rescales them with normalize(1).
     */
    static GUDetectedActivity[] getFromGoogleResult(ActivityRecognitionResult googleUpdate) {
        ManagerMotionActivity.InternalMotionActivity[] linked = ManagerMotionActivity.InternalMotionActivity.getInGoogle();
        GUDetectedActivity[] activities = new GUDetectedActivity[linked.length];
        for (int i = 0; i < linked.length; i++) {
            double confidence = googleUpdate.getActivityConfidence(linked[i].googleCode);
            activities[i] = new GUDetectedActivity(linked[i],
                    confidence,
                    googleUpdate.getElapsedRealtimeMillis(),
                    googleUpdate.getTime());
        }
        return activities;
    }

    /**
     * Copies only type, confidence and the two times; startPosition and isFinished revert to null
     * and false.
     */
    GUDetectedActivity cloneActivity() {
        return new GUDetectedActivity(this.type, this.confidence, this.detectionRealTime, this.detectionTime);
    }

    @Override
    public String toString() {
        return "{ \"eTs\" : " + this.detectionRealTime + "," +
                "\"Ts\" : " + this.detectionTime + "," +
                "\"type\" : \"" + this.type + "\"," +
                " \"confidence\" : " + this.confidence +
                "}";
    }

    String getShortDescription() {
        return "type=" + this.type.name() +
                ", confidence=" + this.confidence +
                ", startedAt=" + new TimeFormatter().toDateTime(this.detectionTime);
    }

    /**
     * startedAt is the wall-clock detection time formatted as an ISO date.
     */
    ApiClient.MotionActivityModel extractOperationsView() {
        ApiClient.MotionActivityModel motionActivity = new ApiClient.MotionActivityModel();
        motionActivity.type = this.type;
        motionActivity.startedAt = new TimeFormatter().formatIsoDate(this.detectionTime);
        motionActivity.confidence = this.confidence;
        motionActivity.isLast = this.isLast();
        return motionActivity;
    }

    /**
     * Returns 0 for every instance, so this id does not distinguish activities.
     */
    @Override
    public long getLocalId() {
        return 0;
    }

    /**
     * Serializable copy that stores the type as its enum name string.
     */
    static class PersistentView implements ISerializable {
        String type;
        double confidence;
        long detectionRealTime;
        long detectionTime;
        boolean isFinished;

        WeldaTor.GeoPoint startPosition;

        private PersistentView() {
        }

        static PersistentView fromModel(GUDetectedActivity model) {
            PersistentView persistentView = new PersistentView();
            persistentView.type = model.type.name();
            persistentView.confidence = model.confidence;
            persistentView.detectionRealTime = model.detectionRealTime;
            persistentView.detectionTime = model.detectionTime;
            persistentView.isFinished = model.isFinished;
            persistentView.startPosition = model.startPosition;
            return persistentView;
        }

        /**
         * Rebases detectionRealTime first, then maps the name back to a constant; a name with no
         * matching constant is logged and null is returned.
         */
        GUDetectedActivity toModel() {
            this.resetElapsedRealTime();
            ManagerMotionActivity.InternalMotionActivity type = null;
            try {
                type = ManagerMotionActivity.InternalMotionActivity.valueOf(this.type);
            } catch (IllegalArgumentException ex) {
                Logger.error("MOTION_ACTIVITY", "Error while getting type from persistent model");
                return null;
            }
            GUDetectedActivity model = new GUDetectedActivity(
                    type,
                    this.confidence,
                    this.detectionRealTime,
                    this.detectionTime);
            model.startPosition = this.startPosition;
            model.isFinished = this.isFinished;
            return model;
        }

        /**
         * Same rebase as the result's: detectionRealTime becomes the current elapsedRealtime minus
         * the wall-clock age, with a future detectionTime logged and treated as age 0.
         */
        void resetElapsedRealTime() {

            long elapsedTimeSinceDetection = System.currentTimeMillis() - this.detectionTime;
            if (elapsedTimeSinceDetection < 0) {
                try {
                    Gson g = new Gson();
                    Logger.error("MOTION_ACTIVITY", "negative elapsedTimeSinceDetection: " + g.toJson(this));
                } catch (Exception done) {
                }
                elapsedTimeSinceDetection = 0;
            }
            this.detectionRealTime = SystemClock.elapsedRealtime() - elapsedTimeSinceDetection;
        }
    }

}
