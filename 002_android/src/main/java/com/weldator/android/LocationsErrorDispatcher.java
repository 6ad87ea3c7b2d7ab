/*
 * Reports a positions-loading error without running a fetch, by posting a LocationsErrorTask to
 * the registry's current receiver.
 */
package com.weldator.android;

class LocationsErrorDispatcher implements Runnable {
    final WeldaTor weldaTor;
    final ReceiverRegistry receivers;

    LocationsErrorDispatcher(WeldaTor weldaTor, ReceiverRegistry receivers) {
        this.weldaTor = weldaTor;
        this.receivers = receivers;
    }

    @Override
    public void run() {
        this.receivers.post(new LocationsErrorTask(this), this.receivers.getReceiver());
    }
}
