/*
 * Run on the manager's handler after a confirmation, it reports a copy whose detectedAt is
 * replaced by confirmedAt, so the shared position stays unchanged.
 */
package com.weldator.android;

class PositionConfirmationRunnable implements Runnable {

    final PositionUploadListener listener;
    final Position position;

    PositionConfirmationRunnable(PositionUploadListener listener, Position position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {
        Position copy = position.copy();
        copy.detectedAt = position.confirmedAt;
        listener.manager.onPositionUpdate(copy);
    }

}
