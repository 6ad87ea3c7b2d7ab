package com.weldator.android;

/**
 * Runnable that hands a recognition result to the processor for the given mode.
 */
class ActivityResultDelivery implements Runnable{
    final ManagerMotionActivity manager;
    final ManagerMotionActivity.ActivitySource mode;
    final GUActivityRecognitionResult result;
    final boolean filter; final double maxInaccuracy;

    ActivityResultDelivery(ManagerMotionActivity manager, ManagerMotionActivity.ActivitySource mode, GUActivityRecognitionResult result, boolean filter, double maxInaccuracy){
        this.manager = manager;
        this.mode = mode;
        this.result = result;
        this.filter = filter;
        this.maxInaccuracy = maxInaccuracy;
    }

    @Override
    public void run() {
        // Results passed on by the processor go back to the manager under the same mode, through
        // MotionActivityListener.
        manager.getProcessor(mode).processUpdate(result, filter, maxInaccuracy, new MotionActivityListener(this));
    }
}
