package com.weldator.android;

import android.location.Location;

class PositionForwarder implements PositionCallback {

	final GeoFenceManager geoFenceManager;

	PositionForwarder(GeoFenceManager geoFenceManager) {
		this.geoFenceManager = geoFenceManager;
	}

	@Override
	public void onPositionLocation(final Position position, Location androidLocation) {
		Logger.debug("GEOFENCE", "position update received in listener");
		// Requires start to have created the handler. Only the Position is forwarded, not
		// androidLocation.
		geoFenceManager.handler.post(new PositionRunnable(this, position));
	}
}
