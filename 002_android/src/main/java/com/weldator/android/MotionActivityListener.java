package com.weldator.android;

/**
 * Forwards activity recognition results to the owning Manager, together with the configuration captured by the
 * request.
 */
class MotionActivityListener implements ManagerMotionActivity.ResultReceiver {

    /**
     * The request that owns this listener
     */
    final ActivityRecognitionTask task;

    /**
     * Creates a new listener
     *
     * @param task the request that owns this listener
     */
    MotionActivityListener(ActivityRecognitionTask task) {
        this.task = task;
    }

    @Override
    public void onActivityRecognitionResult(GUActivityRecognitionResult result) {
        // The result is forwarded together with the configuration held by the task that made the
        // request.
        ActivityRecognitionTask current = task;
        current.manager.onActivityRecognitionResultReceived(result, current.config, true);
    }
}
