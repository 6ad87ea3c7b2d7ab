/*
 * Hands the merged, time-sorted locations to the fetch runner's current receiver. The receiver
 * must implement WeldaTor.ILocationsReceiver for the cast to succeed.
 */
package com.weldator.android;

import java.util.LinkedList;

class LocationsSuccessNotifyTask implements Runnable {
    final PositionsFetchTask task;
    final LinkedList locations;

    LocationsSuccessNotifyTask(PositionsFetchTask task, LinkedList locations) {
        this.task = task;
        this.locations = locations;
    }

    @Override
    public void run() {
        ((WeldaTor.ILocationsReceiver) task.runner.receivers.getReceiver()).onSuccess(this.locations);
    }
}
