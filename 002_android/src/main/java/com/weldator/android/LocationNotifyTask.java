/*
 * Delivers one interim location to the owning task's location listener. It is posted through the
 * location registry.
 */
package com.weldator.android;

import android.location.Location;

class LocationNotifyTask implements Runnable {
    final Location location;
    final DetectionCallback callback;

    LocationNotifyTask(DetectionCallback callback, Location location) {
        this.callback = callback;
        this.location = location;
    }

    @Override
    public void run() {
        this.callback
                .task
                .locationListener
                .onLocationListened(this.location);
    }
}
