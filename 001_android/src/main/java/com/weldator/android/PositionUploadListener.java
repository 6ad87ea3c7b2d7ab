/*
 * Receives upload-manager callbacks and moves them onto the manager's handler thread: pushed
 * positions become PositionDeliveryTask, confirmations PositionConfirmTask, both ending in
 * onPositionUpdate. manager.handler must be set first.
 */
package com.weldator.android;

class PositionUploadListener implements ManagerPositionUpload.PositionUploadListener {

    final PositionUpdatesManager manager;

    PositionUploadListener(PositionUpdatesManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPositionPushed(Position position) {
        Logger.debug(PositionUpdatesManager.LOG_TAG, "position update received in listener");
        manager.handler.post(new PositionDeliveryTask(this, position));
    }

    @Override
    public void onPositionConfirmed(Position position) {
        Logger.debug(PositionUpdatesManager.LOG_TAG, "position confirmation received in listener");
        manager.handler.post(new PositionConfirmTask(this, position));
    }

}
