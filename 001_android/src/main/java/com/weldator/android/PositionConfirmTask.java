/*
 * Runnable posted when a position is confirmed; it sends a copy whose detectedAt is replaced by
 * confirmedAt, without changing this.position's own detectedAt.
 */
package com.weldator.android;

class PositionConfirmTask implements Runnable {

    final Position position;
    final PositionUploadListener listener;

    PositionConfirmTask(PositionUploadListener listener, Position position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {
        Position position = this.position.copy();
        position.detectedAt = this.position.confirmedAt;
        listener.manager.onPositionUpdate(position);
    }

}
