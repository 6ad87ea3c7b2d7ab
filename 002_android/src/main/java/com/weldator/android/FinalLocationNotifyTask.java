/*
 * Delivers a successful detection's Android location to the owning task's location listener as the
 * final fix.
 */
package com.weldator.android;

class FinalLocationNotifyTask implements Runnable {
    final PositionDetector.Detection detection;
    final DetectionCallback callback;

    FinalLocationNotifyTask(DetectionCallback callback, PositionDetector.Detection detection){
        this.callback = callback;
        this.detection = detection;
    }

    @Override
    public void run() {
        // DetectionCallback only posts this task when isSuccessful() is true.
        this.callback
                .task
                .locationListener
                .onFinalLocationListened(this.detection
                        .androidLocation
                );
    }
}
