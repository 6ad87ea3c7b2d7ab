/*
 * Moves upload-manager callbacks onto the PositionUpdatesCallbackManager's handler thread by
 * posting one runnable per event, so listener delivery never runs on the caller's thread.
 */
package com.weldator.android;

class PositionUploadListener implements ManagerPositionUpload.PositionListener {

    final PositionUpdatesCallbackManager manager;

    PositionUploadListener(PositionUpdatesCallbackManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPositionPushed(Position position) {
        Logger.debug("POSITION_UPDATES_CALLBACK", "position update received in listener");
        // handler is read without a null check, and start() sets it before adding this listener.
        this.manager.handler.post(new PositionDeliveryRunnable(this, position));
    }

    @Override
    public void onPositionConfirmed(Position position) {
        Logger.debug("POSITION_UPDATES_CALLBACK", "position confirmation received in listener");
        this.manager.handler.post(new PositionConfirmationRunnable(this, position));
    }

}
