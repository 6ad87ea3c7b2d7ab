/*
 * Runnable posted when a position is pushed; it passes the position unchanged to the manager's
 * onPositionUpdate on the thread it is posted to.
 */
package com.weldator.android;

class PositionDeliveryTask implements Runnable {

    final Position position;
    final PositionUploadListener listener;

    PositionDeliveryTask(PositionUploadListener listener, Position position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {
        listener.manager.onPositionUpdate(position);
    }

}
