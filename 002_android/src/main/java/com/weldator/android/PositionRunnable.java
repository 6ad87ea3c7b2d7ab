package com.weldator.android;

class PositionRunnable implements Runnable {

	final PositionForwarder positionForwarder;
	final Position position;

	PositionRunnable(PositionForwarder positionForwarder, Position position) {
		this.positionForwarder = positionForwarder;
		this.position = position;
	}

	@Override
	public void run() {
		// Runs on the GeoFenceManager handler thread, as onPositionUpdate requires.
		positionForwarder.geoFenceManager.onPositionUpdate(position);
	}
}
