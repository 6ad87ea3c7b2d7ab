/*
 * Run on the manager's handler after a push, it hands the pushed position itself, not a copy, to
 * the manager's listener fan-out.
 */
package com.weldator.android;

class PositionDeliveryRunnable implements Runnable {

    final PositionUploadListener listener;
    final Position position;

    PositionDeliveryRunnable(PositionUploadListener listener, Position position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {
        listener.manager.onPositionUpdate(this.position);
    }

}
