/*
 * Reports a failed detection by passing its result to the owning task's error listener. It is
 * posted through the error registry.
 */
package com.weldator.android;

class ErrorNotifyTask implements Runnable {
    final PositionDetector.Detection detection;
    final DetectionCallback callback;

    ErrorNotifyTask(DetectionCallback callback, PositionDetector.Detection detection){
        this.callback = callback;
        this.detection = detection;
    }

    @Override
    public void run() {
        this.callback.task.errorListener.onError(this.detection.getResult());
    }
}
