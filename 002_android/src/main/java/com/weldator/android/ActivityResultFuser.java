/*
 * Fuses a sensor-based and a tracking-based activity recognition result into one by weighting each
 * activity's confidence. The fused result is stamped with the current time and normalized. It is
 * then passed to the refiner together with the previous fused result, stored as the new previous
 * result and handed to the receiver. The previous fused result is state shared across calls: it
 * starts as the constructor's initial result and feeds both the timestamp choice and the refiner,
 * so calls build on one another in order.
 */
package com.weldator.android;

import android.os.SystemClock;

final class ActivityResultFuser {
    /**
     * Must be non-null before the first publish, because blendActivities reads an entry from it
     * for every checked activity.
     */
    private GUActivityRecognitionResult lastResult;

    private final double trackingWeight;
    private final double sensorWeight;
    private final MotionResultRefiner finalizer;

    ActivityResultFuser(MotionResultRefiner finalizer, double weight, GUActivityRecognitionResult initialResult) {
        this.finalizer = finalizer;
        this.lastResult = initialResult;
        this.sensorWeight = weight;
        // The two weights always sum to 1.0; a weight of 0.7 gives the sensor 0.7 and the tracking
        // result 0.3.
        this.trackingWeight = 1.0-weight;
    }

    // Generate a fused activity list by weighted average
    private GUDetectedActivity[] blendActivities(GUActivityRecognitionResult lastSensorResult, GUActivityRecognitionResult lastTrackingResult) {
        // The output has one entry per activity from getToBeChecked, in the same order, and both
        // inputs must hold an entry for each of them.
        ManagerMotionActivity.InternalMotionActivity[] toBeChecked = ManagerMotionActivity.InternalMotionActivity.getToBeChecked();
        GUDetectedActivity[] activities = new GUDetectedActivity[toBeChecked.length];

        for (int i = 0; i < toBeChecked.length; i++) {
            long detectionTime;
            long realDetectionTime;

            // Take the times from the source with the higher confidence
            if (lastSensorResult.get(toBeChecked[i]).confidence > lastTrackingResult.get(toBeChecked[i]).confidence) {
                realDetectionTime = lastSensorResult.get(toBeChecked[i]).detectionRealTime;
                detectionTime = lastSensorResult.get(toBeChecked[i]).detectionTime;
            } else {
                realDetectionTime = lastTrackingResult.get(toBeChecked[i]).detectionRealTime;
                detectionTime = lastTrackingResult.get(toBeChecked[i]).detectionTime;
            }

            // If the previous result is more recent, keep its times
            if (realDetectionTime < lastResult.get(toBeChecked[i]).detectionRealTime) {
                realDetectionTime = lastResult.get(toBeChecked[i]).detectionRealTime;
                detectionTime = lastResult.get(toBeChecked[i]).detectionTime;
            }

            // With weights 0.7 and 0.3, a sensor confidence of 0.8 and a tracking confidence of
            // 0.4 give 0.56 + 0.12 = 0.68.
            double averageConfidence = lastSensorResult.get(toBeChecked[i]).confidence * sensorWeight +
                                       lastTrackingResult.get(toBeChecked[i]).confidence * trackingWeight;

            activities[i] = new GUDetectedActivity(toBeChecked[i],
                                         averageConfidence,
                                         realDetectionTime, detectionTime);
        }

        return activities;
    }

    void publishFusedResult(GUActivityRecognitionResult lastSensorResult, GUActivityRecognitionResult lastTrackingResult, ManagerMotionActivity.ResultReceiver resultReceiver) {
        GUDetectedActivity[] activities = blendActivities(lastSensorResult, lastTrackingResult);
        long time = System.currentTimeMillis();
        long elapsedRealTime = SystemClock.elapsedRealtime();

        // The result as a whole carries the publish time, while each activity keeps the detection
        // times chosen above.
        GUActivityRecognitionResult fusedResult = new GUActivityRecognitionResult(elapsedRealTime,
                                                       time, activities);
        // Normalization happens before the refiner sees the result and before it becomes the
        // previous result for the next call.
        fusedResult.normalize(1.0);

        Logger.info("MOTION_ACTIVITY", "FUSED result: " + fusedResult.toString());

        // Run the finalizer on the fused result
        finalizer.finalizeResult(fusedResult, lastResult);

        // Assigned only after finalizeResult, so the refiner compares against the prior fused
        // result and not against itself.
        lastResult = fusedResult;

        Logger.info("MOTION_ACTIVITY", "Finalized FUSED result: " + lastResult.toString());
        // The receiver gets the same object that is now stored as lastResult.
        resultReceiver.onResult(lastResult);
    }
}
