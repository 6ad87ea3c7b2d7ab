/*
 * Receives positions from tracking and posts each one, wrapped in a PositionDispatchTask, to the
 * upload manager's handler instead of handling it on the callback's thread.
 */
package com.weldator.android;

import android.location.Location;

class TrackingListener implements PositionCallback {

    final ManagerPositionUpload outer;

    TrackingListener(final ManagerPositionUpload outer) {
        this.outer = outer;
    }

    @Override
    public void onPositionLocation(Position position, Location androidPosition) {
        Logger.info("POSITION_UPLOAD", "New Position received from Tracking Manger");

        // Handle the position on the Manager's handler thread.
        outer.handler.post(new PositionDispatchTask(this, position));
    }
}
