/*
 * Calls onError on the dispatcher registry's current receiver. That receiver must be an
 * ILocationsReceiver or the cast fails.
 */
package com.weldator.android;

class LocationsErrorTask implements Runnable {
    final LocationsErrorDispatcher dispatcher;

    LocationsErrorTask(LocationsErrorDispatcher dispatcher){
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        ((WeldaTor.ILocationsReceiver) this.dispatcher.receivers.getReceiver()).onError();
    }
}
