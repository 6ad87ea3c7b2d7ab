/*
 * Callback pair that delivers raw Location fixes and PositionDetector.Detection results.
 */
package com.weldator.android;

import android.location.Location;

interface PositionListener {
    void onLocation(Location location);
    void onDetection(PositionDetector.Detection detection);
}
