/*
 * Keeps geofences as JSON strings in a persisted string set and checks them against position
 * updates. start creates a background HandlerThread, loads the stored fences into memory and
 * subscribes to the position tracker. Each position is reposted onto that thread, where
 * onPositionUpdate computes each fence's inside/outside status, rewrites the stored copy and calls
 * the fence's callback class when the status changes. Fences that have expired, or whose callback
 * cannot be instantiated, are dropped from both memory and storage. The static helpers generate
 * IDs and load, store, remove and update entries in the stored set.
 */
package com.weldator.android;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.weldator.android.WeldaTor.GeoFence;
import com.weldator.android.WeldaTor.GeoFenceListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

class GeoFenceManager {

    /**
     * Key of the counter behind nextFenceId; the stored value is the last ID handed out.
     */
    private static final String KVK_GEOFENCE_SEQNUM = "com.weldator.geofence.last_id.v1";
    /**
     * Key of the string set holding one serialized PersistentView per fence. Because each entry is
     * a whole JSON string, an update is a removal followed by an add.
     */
    private static final String KVK_GEOFENCE_LIST = "com.weldator.geofence.list.v1";

    private final WeldaTorService service;

    /**
     * Geofences currently monitored
     */
    private final List<GeoFence> fences;
    /**
     * Stays null until start calls startHandlerThread, so position posts and scheduled reloads
     * need start to have run first.
     */
    Handler handler;
    /**
     * Read and written under the instance lock; scheduleReload uses it to skip reloads before
     * start.
     */
    private State state;

    GeoFenceManager(WeldaTorService service) {
        this.fences = new ArrayList<>();
        this.state = State.STOPPED;
        this.service = service;
    }

    private void startHandlerThread() {
        // Dedicated thread on which geofences are evaluated
        HandlerThread handlerThread = new HandlerThread("GeoFenceManager", Process.THREAD_PRIORITY_BACKGROUND);
        LifecycleBinder.bindThread(service.getContext().getApplicationContext(), handlerThread);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void registerPositionListener() {
        service.components.positionTracker.addPositionListener(new GeoFenceManager.PositionListener(this));
    }

    private void reloadFences() {
        // A reload queued by scheduleReload runs on the handler thread, the same thread as
        // onPositionUpdate. Those reloads therefore never interleave with a fence evaluation.
        synchronized (fences) {
            fences.clear();
            fences.addAll(loadFences());
        }
    }

    private enum State {
        STARTED,
        STOPPED
    }

    /**
     * Listens for position changes and forwards them to the geofence handler thread
     */
    class PositionListener implements PositionLocationListener {

        final GeoFenceManager geoFenceManager;

        PositionListener(GeoFenceManager geoFenceManager) {
            this.geoFenceManager = geoFenceManager;
        }

        @Override
        public void onPositionLocation(final Position position, Location location) {
            Logger.debug("GEOFENCE", "position update received in listener");
            // Post to Handler instead of triggering from another thread
            geoFenceManager.handler.post(new Runnable() {

                @Override
                public void run() {
                    // Execute parent onPositionUpdate method
                    geoFenceManager.onPositionUpdate(position);
                }
            });
        }
    }

    /**
     * called whenever the position has changed
     */
    private void onPositionUpdate(Position location) {
        Logger.debug("GEOFENCE", "onPositionUpdate()");
        // Fences to drop are collected here and removed after the loop. Removing them from fences
        // inside the for-each would throw ConcurrentModificationException.
        List<GeoFence> expiredFences = new ArrayList<>();
        for (GeoFence fence : fences) {
            // A fence with no expiration date never expires.
            if (fence.getExpirationDate() != null && fence.getExpirationDate().before(new Date())) {
                Logger.debug("GEOFENCE", "GeoFence expired");
                // Add this fence to expiredFences to be removed later
                expiredFences.add(fence);
                continue;
            }
            GeoFence.Status newStatus = calculateStatus(fence, location);
            // An equal status means no boundary was crossed, so nothing is stored and no callback
            // runs.
            if (newStatus == fence.getStatus()) {
                Logger.debug("GEOFENCE", "Same Status");
                continue;
            }
            // Status changed, trigger onStatusChanged
            GeoFenceListener listener = new CallbackResolver("GEOFENCE").instantiate(fence.getCallbackClass(), GeoFenceListener.class);
            if (listener == null) {
                Logger.error("GEOFENCE", "Unable to instantiate listener class for: " + fence.getCallbackClass());
                // Include this fence in expired fences list, otherwise it will be recalculated for each position change
                expiredFences.add(fence);
                continue;
            }
            // The in-memory fence is changed first and its stored JSON replaced next. The listener
            // runs only after that, so it sees the new status and change time.
            fence.status = newStatus;
            fence.lastStatusChange = new Date();
            updateFence(fence);
            listener.onStatusChanged(service.getContext().getApplicationContext(), fence);
        }

        // After iteration: Remove any fence which is expired or has no usable listener
        for (GeoFence expiredFence : expiredFences) {
            removeFence(expiredFence);
        }
    }

    /**
     * Whether the position lies inside or outside the geofence area
     */
    static GeoFence.Status calculateStatus(GeoFence fence, Position location) {
        // Only a distance strictly greater than the radius counts as OUTSIDE. For a radius of 100,
        // a distance of 100 is INSIDE and 100.5 is OUTSIDE.
        return location.distanceTo(fence.getArea().center) > fence.getArea().radius ? GeoFence.Status.OUTSIDE : GeoFence.Status.INSIDE;
    }

    /**
     * Remove a geofence from the monitored list and from the storage
     */
    private void removeFence(GeoFence geoFence) {
        // Removes the fence from the in-memory list first, then its stored entry by ID.
        fences.remove(geoFence);
        removeFenceById(geoFence.id);
    }

    /**
     * static synchronized makes the read-increment-write atomic within the process, so two callers
     * cannot receive the same ID. For example, a stored 4 becomes 5 and "5" is returned.
     */
    static synchronized String nextFenceId() {
        int seqNum = KeyValueStore.getInt(KVK_GEOFENCE_SEQNUM);
        Logger.debug("GEOFENCE", "Seq num found: " + seqNum);
        KeyValueStore.putInt(KVK_GEOFENCE_SEQNUM, (seqNum + 1));
        String id = String.valueOf(seqNum + 1);
        Logger.debug("GEOFENCE", "Generated ID: " + id);
        return id;
    }

    static List<GeoFence> loadFences() {
        Set<String> geoFencesSet = KeyValueStore.getStringSet(KVK_GEOFENCE_LIST);
        Logger.debug("GEOFENCE", geoFencesSet.size() == 0 ? "Geofence list NOT found" : "Loading geofence list...");
        List<GeoFence> geoFences = new ArrayList<>();
        for (String geoFenceJsonPersistentView : geoFencesSet) {
            GeoFence.PersistentView geoFencePersistentView = new Gson().fromJson(geoFenceJsonPersistentView, GeoFence.PersistentView.class);
            GeoFence m;
            // Entries that fail to deserialize or have no area or centre are logged and skipped,
            // but they stay in storage.
            if (geoFencePersistentView == null || (m = geoFencePersistentView.toModel()) == null || m.getArea() == null || m.getArea().getCenter() == null) {
                Logger.debug("GEOFENCE", "Error while de-serialising GeoFence: " + geoFenceJsonPersistentView);
            } else {
                Logger.debug("GEOFENCE", "Found geofence: " + geoFenceJsonPersistentView);
                // Convert PersistentView to the corresponding GeoFence
                geoFences.add(geoFencePersistentView.toModel());
            }
        }
        return geoFences;
    }

    static boolean storeFence(GeoFence geoFence) {
        try {
            // Any exception while serializing or storing is logged by class name and reported as
            // false.
            String geoFenceJsonPersistentView = new Gson().toJson(GeoFence.PersistentView.FromModel(geoFence));
            Logger.debug("GEOFENCE", "Storing geofence: " + geoFenceJsonPersistentView);
            // Add to the persisted set of geofences
            return KeyValueStore.addToStringSet(KVK_GEOFENCE_LIST, geoFenceJsonPersistentView);
        } catch (Exception e) {
            Logger.error("GEOFENCE", "Error storing geofence, cause: " + e.getClass().getName());
            return false;
        }
    }

    /**
     * Remove a geofence serialized as json from the internal storage system
     *
     * @return true if removal succeeded, false otherwise
     */
    static boolean removeFenceById(String geoFenceId) {
        Logger.debug("GEOFENCE", "Removing geofence with ID: " + geoFenceId);
        // Every stored entry is parsed to compare IDs. The exact JSON string of the first match is
        // what gets removed, because the set holds whole strings.
        for (String geoFenceJson : KeyValueStore.getStringSet(KVK_GEOFENCE_LIST)) {
            Logger.debug("GEOFENCE", "GeoFence json: " + geoFenceJson);
            GeoFence.PersistentView geoFencePersistentView = new Gson().fromJson(geoFenceJson, GeoFence.PersistentView.class);
            if (geoFencePersistentView == null) {
                Logger.error("GEOFENCE", "Error while de-serialising GeoFence: " + geoFenceJson);
                continue;
            }
            if (geoFencePersistentView.id.equals(geoFenceId)) {
                Logger.debug("GEOFENCE", "Removing geofence: " + geoFenceJson);
                return KeyValueStore.removeFromStringSet(KVK_GEOFENCE_LIST, geoFenceJson);
            }
        }
        Logger.warn("GEOFENCE", "No Geofence found with ID: " + geoFenceId);
        return false;
    }

    static boolean updateFence(GeoFence geoFence) {
        Logger.debug("GEOFENCE", "Updating geofence with ID: " + geoFence.id);
        // Fails when no stored entry has this ID, so updateFence cannot create a fence. If removal
        // succeeds but storing fails, the fence is left out of storage.
        if (!removeFenceById(geoFence.id)) {
            Logger.error("GEOFENCE", "Error while updating geofence");
            return false;
        }
        if (!storeFence(geoFence)) {
            Logger.error("GEOFENCE", "Error while updating geofence");
            return false;
        }
        return true;
    }

    /**
     * Each call starts another handler thread and registers another position listener. Loading,
     * subscribing and the state switch happen under one lock, so scheduleReload sees STARTED only
     * after all three are done.
     */
    void start() {
        startHandlerThread();
        synchronized (this) {
            reloadFences();
            registerPositionListener();
            state = State.STARTED;
        }
    }

    /**
     * Does nothing before start. After start, the reload is queued on the handler thread so it
     * runs between position evaluations, not during one.
     */
    void scheduleReload() {
        synchronized (this) {
            if (state != State.STARTED) {
                return;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                reloadFences();
            }
        });
    }

}
