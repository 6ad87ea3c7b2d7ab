/*
 * Runs one position detection with the given radius. It wires the detector's callbacks back into
 * its own registries and listeners through a DetectionCallback. The callback and the notify tasks
 * read those fields back through their task reference, so each DetectionTask holds all state for
 * its run.
 */
package com.weldator.android;

class DetectionTask implements Runnable {

    final WeldaTor weldaTor;
    final float radius;
    final ReceiverRegistry locationReceivers;
    final ReceiverRegistry errorReceivers;
    final WeldaTor.ILocationListener locationListener;
    final WeldaTor.IErrorListener errorListener;

    DetectionTask(
            WeldaTor weldaTor,
            float radius,
            ReceiverRegistry locationReceivers,
            WeldaTor.ILocationListener locationListener,
            ReceiverRegistry errorReceivers,
            WeldaTor.IErrorListener errorListener
    ) {
        this.weldaTor = weldaTor;
        this.radius = radius;
        this.locationReceivers = locationReceivers;
        this.locationListener = locationListener;
        this.errorReceivers = errorReceivers;
        this.errorListener = errorListener;
    }

    @Override
    public void run() {
        // A new detector is built on each run from the service held by weldaTor, so repeated runs
        // share no detector state.
        final PositionDetector detector = new PositionDetector(this.weldaTor.service);
        DetectionCallback callback = new DetectionCallback(this);
        // The same radius is passed as both of the first two arguments; the true flag and the
        // callback complete the request.
        detector.detectPosition(this.radius, this.radius, true, callback);
    }
}
