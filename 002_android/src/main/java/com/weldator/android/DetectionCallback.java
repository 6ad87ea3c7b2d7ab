/*
 * Forwards position detector callbacks for one DetectionTask to that task's registries as posted
 * runnables rather than calling listeners directly. Interim fixes and successful detections go to
 * the location listener, and failed detections go to the error listener.
 */
package com.weldator.android;

import android.location.Location;

class DetectionCallback implements PositionListener {
    final DetectionTask task;

    DetectionCallback(DetectionTask task) {
        this.task = task;
    }

    @Override
    public void onLocation(Location location) {
        // Every interim location is posted as a separate LocationNotifyTask.
        this.task.locationReceivers.post(new LocationNotifyTask(this, location), this.task.locationListener);
    }

    @Override
    public void onDetection(final PositionDetector.Detection detection) {
        if (detection.isSuccessful()) {
            this.task
                    .locationReceivers.post(new FinalLocationNotifyTask(this, detection), this.task.locationListener);
        } else {
            this.task.errorReceivers.post(new ErrorNotifyTask(this, detection), this.task.errorListener);
        }
    }
}
