/*
 * Runnable carrying one position to the listener's ManagerPositionUpload, so handlePosition runs
 * on the thread that executes it.
 */
package com.weldator.android;

class PositionDispatchTask implements Runnable {

    final TrackingListener listener;
    final Position position;

    PositionDispatchTask(TrackingListener listener, Position position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {
        this.listener.outer.handlePosition(this.position);
    }

}
