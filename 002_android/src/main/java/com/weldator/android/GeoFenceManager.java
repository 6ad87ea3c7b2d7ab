package com.weldator.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Checks stored geofences against incoming positions on a dedicated handler thread. It persists
 * status changes and invokes each fence's listener class.
 */
class GeoFenceManager {

	private final WeldaTorService service;
	private final List<WeldaTor.GeoFence> geoFences = new ArrayList<>();
	/**
	 * Null until start runs. PositionForwarder and refresh post to it.
	 */
	Handler handler;

	private enum TrackingState {
		STARTED,
		STOPPED
	}
	private TrackingState state = TrackingState.STOPPED;

	GeoFenceManager(WeldaTorService service) {
		this.service = service;
	}

	private void startHandlerThread() {

		HandlerThread handlerThread = new HandlerThread("GeoFenceManager", Process.THREAD_PRIORITY_BACKGROUND);
		final Thread t = handlerThread;
		CrashHandler.install(service.getContext().getApplicationContext(), t);
		handlerThread.start();
		// getLooper blocks until the started thread has prepared its Looper, so start() must come
		// first.
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Internally used to wrap the PositionCallback
	 * in order to execute the position update routine on the GeoFenceManager handler thread
	 */
	private void registerPositionListener() {
		service.mainModule.activityStore.setPositionListener(new PositionForwarder(this));
	}

	/**
	 * Replaces the in-memory GeoFences with the ones in persistent storage.
	 */
	private void reloadGeoFences() {

		// onPositionUpdate iterates the list without this lock. Reloads after start go through
		// refresh, which runs them on the same handler thread.
		synchronized (geoFences) {
			geoFences.clear();
			geoFences.addAll(loadGeoFences());
		}

	}

	/**
	 * Process a position update
	 * CAUTION: this method must be run on the GeoFenceManager thread
	 */
	void onPositionUpdate(final Position position) {

		Logger.debug("GEOFENCE", "onPositionUpdate()");

		// Removal waits until after the loop, because removing inside the for-each would throw
		// ConcurrentModificationException.
		List<WeldaTor.GeoFence> fencesToRemove = new ArrayList<>();

		// Check each GeoFence against the new position
		for(WeldaTor.GeoFence geoFence : geoFences) {

			// Expired fences are deleted without a final callback.
			if(geoFence.getExpirationDate() != null && geoFence.getExpirationDate().before(new Date())) {
				Logger.debug("GEOFENCE", "GeoFence expired");
				fencesToRemove.add(geoFence);
				continue;
			}

			// Compute the new status
			WeldaTor.GeoFence.Status newStatus = computeStatus(geoFence, position);

			// Check status change
			if(newStatus == geoFence.getStatus()) {
				Logger.debug("GEOFENCE", "Same Status");
				continue;
			}

			// The status has changed: trigger the callback
			WeldaTor.GeoFenceListener listener = new CallbackValidator("GEOFENCE").instantiateClass(geoFence.getCallbackClass(), WeldaTor.GeoFenceListener.class);
			// A fence whose callback class can't be instantiated is deleted from memory and from
			// storage.
			if(listener == null) {
				Logger.error("GEOFENCE", "Unable to instantiate listener class for: "+geoFence.getCallbackClass());
				fencesToRemove.add(geoFence);
				continue;
			}

			// Update the persistent view of the GeoFence
			geoFence.status = newStatus;
			geoFence.lastStatusChange = new Date();
			updateGeoFence(geoFence);

			// Trigger the callback
			listener.onStatusChanged(service.getContext().getApplicationContext(), geoFence);
		}

		for(WeldaTor.GeoFence geoFence : fencesToRemove) {
			removeGeoFence(geoFence);
		}

	}

	static WeldaTor.GeoFence.Status computeStatus(WeldaTor.GeoFence geoFence, Position position) {
		double distance = position.distanceTo(geoFence.getArea().center);
		// A point exactly on the boundary counts as INSIDE. For example, with radius 100, a
		// distance of 100 is INSIDE and 100.1 is OUTSIDE.
		if(distance > geoFence.getArea().radius) {
			return WeldaTor.GeoFence.Status.OUTSIDE;
		} else {
			return WeldaTor.GeoFence.Status.INSIDE;
		}
	}


	private void removeGeoFence(WeldaTor.GeoFence geoFence) {
		geoFences.remove(geoFence);
		deleteGeoFence(geoFence.id);
	}

	/**
	 * Static and synchronized so that the read-increment-write never hands out the same ID twice.
	 * For example, a stored 41 becomes "42", and 42 is stored.
	 */
	static synchronized String nextGeoFenceId() {

		int sequenceNum = PreferenceStore.getInt("com.weldator.geofence.last_id.v1");
		Logger.debug("GEOFENCE", "Seq num found: "+sequenceNum);

		sequenceNum++;

		PreferenceStore.putInt("com.weldator.geofence.last_id.v1", sequenceNum);

		String ret = String.valueOf(sequenceNum);
		Logger.debug("GEOFENCE", "Generated ID: "+ret);

		return ret;
	}

	static List<WeldaTor.GeoFence> loadGeoFences() {
		Set<String> jsonSet = PreferenceStore.getStringSet("com.weldator.geofence.list.v1");

		// getStringSet must not return null; size() is called on it directly.
		Logger.debug("GEOFENCE", jsonSet.size() == 0 ? "Geofence list NOT found" : "Loading geofence list...");

		List<WeldaTor.GeoFence> ret = new ArrayList<>();

		for(String json : jsonSet) {
			WeldaTor.GeoFence.PersistentView geoFence = new Gson().fromJson(json, WeldaTor.GeoFence.PersistentView.class);
			WeldaTor.GeoFence model;
			// Entries that don't parse or lack an area centre are skipped here, but they stay in
			// storage.
			if(geoFence == null || (model = geoFence.toModel()) == null || model.getArea() == null || model.getArea().getCenter() == null) {
				Logger.debug("GEOFENCE", "Error while de-serialising GeoFence: "+json);
				continue;
			}
			Logger.debug("GEOFENCE", "Found geofence: " + json);
			ret.add(geoFence.toModel());
		}

		return ret;
	}

	static boolean storeGeoFence(WeldaTor.GeoFence geoFence) {

		try {
			String json = new Gson().toJson(WeldaTor.GeoFence.PersistentView.FromModel(geoFence));

			Logger.debug("GEOFENCE", "Storing geofence: " + json);

			return PreferenceStore.addToStringSet("com.weldator.geofence.list.v1", json);

		} catch(Exception e) {
			Logger.error("GEOFENCE", "Error storing geofence, cause: "+e.getClass().getName());
		}
		return false;
	}

	static boolean deleteGeoFence(String geoFenceId) {

		Logger.debug("GEOFENCE", "Removing geofence with ID: "+geoFenceId);

		Set<String> set = PreferenceStore.getStringSet("com.weldator.geofence.list.v1");

		for(String json : set) {

			Logger.debug("GEOFENCE", "GeoFence json: "+json);

			WeldaTor.GeoFence.PersistentView geoFence = new Gson().fromJson(json, WeldaTor.GeoFence.PersistentView.class);
			if(geoFence == null) {
				Logger.error("GEOFENCE", "Error while de-serialising GeoFence: "+json);
				continue;
			}

			// Stored entries need a non-null id. Only the first match is removed.
			if(geoFence.id.equals(geoFenceId)) {
				Logger.debug("GEOFENCE", "Removing geofence: "+json);
				return PreferenceStore.removeFromStringSet("com.weldator.geofence.list.v1", json);
			}
		}

		Logger.warning("GEOFENCE", "No Geofence found with ID: "+geoFenceId);
		return false;
	}

	static boolean updateGeoFence(WeldaTor.GeoFence geoFence) {
		Logger.debug("GEOFENCE", "Updating geofence with ID: "+geoFence.id );

		// Updates by deleting and then re-storing, so a fence missing from storage can't be
		// updated.
		if(!deleteGeoFence(geoFence.id)) {
			Logger.error("GEOFENCE", "Error while updating geofence");
			return false;
		}

		if(!storeGeoFence(geoFence)) {
			Logger.error("GEOFENCE", "Error while updating geofence");
			return false;
		}
		
		return true;
	}

	/**
	 * Order matters. The handler must exist before positions are forwarded to it, and fences are
	 * loaded before the first position can arrive. The handler and the listener stay across a
	 * stop, so a restart starts nothing again.
	 */
	void start() {
		if (state == TrackingState.STARTED) return;

		startHandlerThread();

		synchronized (this) {

			// Load geofences from persistent storage
			reloadGeoFences();

			// Register for Position Callbacks
			registerPositionListener();

			// Set last, so refresh ignores calls until setup is complete.
			state = TrackingState.STARTED;

		}
	}

	void refresh() {
		synchronized(this) {
			if(state != TrackingState.STARTED) {
				return;
			}
		}
		// Posted outside the lock. The reload runs on the handler thread, serialised with position
		// updates.
		handler.post(new Runnable() {
			@Override
			public void run() {
				reloadGeoFences();
			}
		});
	}

}
