package com.weldator.android;

/**
 * Forwards activity recognition results to the owning Manager, together with the configuration captured by the
 * request.
 */
class MotionActivityListener implements ManagerMotionActivity.ResultReceiver {

    /**
     * The request that owns this listener
     */
    final ActivityResultDelivery task;

    /**
     * Creates a new listener
     *
     * @param task the request that owns this listener
     */
    MotionActivityListener(ActivityResultDelivery task) {
        this.task = task;
    }

    @Override
    public void onResult(GUActivityRecognitionResult result) {
        // The result is forwarded together with the configuration held by the task that made the
        // request.
        ActivityResultDelivery current = task;
        current.manager.onActivityRecognitionResultReceived(result, current.mode, true);
    }
}
