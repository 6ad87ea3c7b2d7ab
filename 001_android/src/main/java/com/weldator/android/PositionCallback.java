package com.weldator.android;

import android.location.Location;

/**
 * Helper interface to simplify implementation of hybrid analytic-locations callback system.
 */
interface PositionCallback {

    /**
     * Receives position information associated with the raw location.
     * @param position position information.
     * @param location raw location.
     */
    void onPositionLocation(Position position, Location location);

}
