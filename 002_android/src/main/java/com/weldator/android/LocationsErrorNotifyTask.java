/*
 * Tells the fetch runner's current receiver that loading positions failed. The receiver must be a
 * WeldaTor.ILocationsReceiver or the cast throws.
 */
package com.weldator.android;

class LocationsErrorNotifyTask implements Runnable {
    final PositionsFetchTask task;

    LocationsErrorNotifyTask(PositionsFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ((WeldaTor.ILocationsReceiver) task.runner.receivers.getReceiver()).onError();
    }
}
