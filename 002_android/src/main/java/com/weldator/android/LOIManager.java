/*
 * Turns position broadcasts into stored visit clusters and identified locations of interest, and
 * tells listeners when a location type gets a new primary cluster. After start, the receiver
 * parses each broadcast Position into an LOIPosition and posts it to a background HandlerThread.
 * There, processPosition builds a Visit and drops recent ones through VisitAgeChecker, and
 * processVisit merges the rest into the persisted clusters, scores them against the registered
 * time frames, collapses the result and persists it. Clusters, identified LOIs, the last position,
 * the first visit timestamp and callback class names all live in stores keyed by the visit and
 * cluster area classes. Query methods such as getClusters and getIdentifiedLOI read those stores
 * directly on the caller's thread.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Both type parameters are used as runtime classes: VISIT_AREA is instantiated by reflection for
 * every position, CLUSTER_AREA is handed to the clusterer, and both simple names go into every
 * storage key.
 */
class LOIManager<VISIT_AREA extends LOIArea, CLUSTER_AREA extends LOIArea> {
    /**
     * Called on the worker thread from notifyPrimaryClusterChanges, once for each location type
     * whose primary cluster differs from the one stored before the latest visit.
     */
    interface PrimaryClusterListener {
        void onPrimaryClusterChanged(LOILocationOfInterest identifiedLocationOfInterest);
    }

    private enum ManagerState {
        STARTED,
        STOPPED
    }

    /**
     * Created by startWorkerThread and replaced on every start; processPosition posts all visit
     * work to it, so clusters and LOIs are written only by work running on that thread.
     */
    private Handler handler;

    private final String identifiedLoisKey;
    private final String visitsClustersKey;
    /**
     * Holds the most recent position that passed the age filter; createVisit compares its start
     * second with each new position.
     */
    private final PersistentObjectsHandler.PersistentObjectHandler<LOIPosition> lastPositionStore;
    /**
     * Set once, from the start second of the first visit that reaches processVisit, and passed to
     * the scorer on every visit.
     */
    private final PersistentObjectsHandler.PersistentObjectHandler<Long> firstReceivedVisitStore;
    /**
     * Maps a LOITimeFrame.Type name to the fully qualified names of classes that
     * notifyLocationCallbacks instantiates by reflection.
     */
    private final PersistentObjectsHandler<HashSet<String>> callbackClassesStore;
    /**
     * Holds one instance per registered time frame class; registerTimeFrame skips a class that is
     * already present.
     */
    private final Set<LOITimeFrame> timeFrames;
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the worker
     * thread iterates over them.
     */
    private final Set<PrimaryClusterListener> listeners;

    /**
     * Carries the InterfaceAdapter for LOIArea; every load and store builds its Gson from it, so
     * area fields keep their concrete class across storage.
     */
    private final GsonBuilder gsonBuilder;
    private final VisitAgeChecker visitFilter;
    private final LOIVisitClusterer<CLUSTER_AREA> clusterManager;
    private final LoiScorer loiIdentifier;
    /**
     * Applied to the scorer's output; its result is what gets stored and compared with the
     * previous LOIs.
     */
    private final LOIDecider loiCollapser;
    private final BroadcastReceiver positionReceiver;
    /**
     * Matches only the position confirmation action that the receiver handles.
     */
    private final IntentFilter positionFilter = new IntentFilter() {
        {
            addAction("com.weldator.intent.action.position_reception_confirmation");
        }
    };


    /**
     * Checked by stop and by the receiver, which ignores broadcasts that arrive once the state is
     * STOPPED.
     */
    private ManagerState state = ManagerState.STOPPED;

    @NonNull
    private final Class<VISIT_AREA> visitAreaClass;


    /**
     * Null is ignored, and adding the same listener twice keeps one entry because the store is a
     * set.
     */
    void addListener(PrimaryClusterListener listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    void removeListener(PrimaryClusterListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    /**
     * Reads the current name set for the type, adds the class name and writes the whole set back,
     * so a class added twice is kept once; for example, adding Foo to HOME while HOME holds {Bar}
     * stores {Bar, Foo} under "HOME".
     */
    void addCallbackClass(@NonNull LOITimeFrame.Type locationOfInterestType, @NonNull Class<?> clazz) {
        HashSet<String> classNames = callbackClassesStore.get(locationOfInterestType.name());

        if (classNames == null) {
            classNames = new HashSet<>();
        }

        classNames.add(clazz.getName());
        callbackClassesStore.put(locationOfInterestType.name(), classNames);
    }

    /**
     * When nothing is stored for the type it returns without writing; otherwise the set, possibly
     * now empty, is written back.
     */
    void removeCallbackClass(@NonNull LOITimeFrame.Type locationOfInterestType, @NonNull Class<?> clazz) {
        HashSet<String> classNames = callbackClassesStore.get(locationOfInterestType.name());

        if (classNames == null) {
            return;
        }

        classNames.remove(clazz.getName());
        callbackClassesStore.put(locationOfInterestType.name(), classNames);
    }

    /**
     * Loads the stored LOIs on every call and returns the first non-empty one whose type matches,
     * or null when none does; no scoring is run here.
     */
    LOILocationOfInterest getIdentifiedLOI(LOITimeFrame.Type locationOfInterestType) {
        Logger.debug("LOI-MANAGER", "Getting identified LOIs for type " + locationOfInterestType);

        Set<LOILocationOfInterest> identifiedLOIs = loadIdentifiedLOIs();
        LOILocationOfInterest locationOfInterest;

        if (identifiedLOIs != null) {
            for (LOILocationOfInterest identifiedLOI : identifiedLOIs) {
                locationOfInterest = identifiedLOI;

                if (locationOfInterest != null) {
                    if (locationOfInterest.isEmpty()) {
                        continue;
                    }

                    if (locationOfInterest.getType().equals(locationOfInterestType)) {
                        if (locationOfInterest.getItems().size() == 1) {
                            Logger.debug("LOI-MANAGER", "There is 1 identified LOI " + "for type " + locationOfInterestType);
                        } else {
                            Logger.debug("LOI-MANAGER", "There are " + locationOfInterest.getItems().size() + " identified LOIs for type " + locationOfInterestType);
                        }

                        return locationOfInterest;
                    }
                }
            }
        }

        Logger.debug("LOI-MANAGER", "There aren't identified LOIs for type " + locationOfInterestType);

        return null;
    }

    /**
     * The worker thread must exist before the receiver is registered, because processPosition
     * posts to its handler. Each call starts a new thread, quits the previous one and replaces the
     * handler.
     */
    void start(@NonNull Context context) {
        // The state is set before the receiver is registered, so the first broadcast is not
        // dropped by the receiver's STOPPED check.
        state = ManagerState.STARTED;
        startWorkerThread(context);
        registerPositionReceiver(context);
    }

    /**
     * Does nothing unless started, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    void stop(@NonNull Context context) {
        if (state == ManagerState.STOPPED) {
            return;
        }
        // quitSafely still runs positions already posted to the handler and then ends the thread;
        // anything posted afterwards is not run.
        state = ManagerState.STOPPED;
        unregisterPositionReceiver(context);
        handler.getLooper().quitSafely();
    }

    /**
     * Null is ignored and a class already registered is skipped, so the constructor's loop over
     * every Type cannot add duplicates. The class is instantiated once through newInstance; if
     * that throws, the error is logged and no frame is added.
     */
    void registerTimeFrame(Class<? extends LOITimeFrame> locationOfInterestTimeFrameClass) {
        if (locationOfInterestTimeFrameClass == null) {
            return;
        }

        //noinspection ConstantConditions
        if (locationOfInterestTimeFrameClass.isAnonymousClass()) {
            throw new RuntimeException("The class that extends ILOITimeFrame cannot be anonymous");
        }

        for (LOITimeFrame timeFrame : timeFrames) {
            if (timeFrame.getClass().equals(locationOfInterestTimeFrameClass)) {
                return;
            }
        }

        try {
            timeFrames.add(locationOfInterestTimeFrameClass.newInstance());
        } catch (Throwable t) {
            Logger.error("LOI-MANAGER", "Error occurred creating time frame instance: " + t.getMessage());
        }
    }

    /**
     * Return a list of clusters made up by visits that happened between the provided timestamps.
     *
     * @param startDateInSeconds the starting timestamp
     * @param endDateInSeconds   the ending timestamp
     * @return a list of clusters made up by visits that happened between the provided timestamps or
     * empty if there are no visits
     */
    Set<LOIVisitCluster> getClusters(long startDateInSeconds, long endDateInSeconds) {
        // Clusters are read from storage on each call. Each stored cluster with visits in the
        // range is copied into a new cluster with the same id and area but only those visits, and
        // clusters with none in range are left out.
        Set<LOIVisitCluster> clusterSet = loadClusters();
        Set<LOIVisitCluster> visitClusters = new ArraySet<>();

        LOIVisitCluster cluster;
        LOIVisitCluster c;
        Set<LOIVisitCluster.LOIVisitClusterObject> clusteredVisits;

        for (LOIVisitCluster clusterSetCluster : clusterSet) {
            cluster = clusterSetCluster;
            clusteredVisits = cluster.getVisits(startDateInSeconds, endDateInSeconds);

            if (clusteredVisits != null && !clusteredVisits.isEmpty()) {
                c = new LOIVisitCluster(cluster.getId(), cluster.getArea());
                c.addVisits(clusteredVisits);
                visitClusters.add(c);
            }
        }

        return visitClusters;
    }

    /**
     * Return the visits duration of the primary cluster identified for the given type, considering
     * only the visits that happened between the provided timestamps.
     *
     * @param startDateInSeconds     the starting timestamp
     * @param endDateInSeconds       the ending timestamp
     * @param locationOfInterestType the type of the location of interest
     * @return the visits duration of the primary cluster, or 0 if there is none
     */
    float getPrimaryClusterDuration(long startDateInSeconds, long endDateInSeconds, LOITimeFrame.Type locationOfInterestType) {
        Set<LOIVisitCluster> clusters = getClusters(startDateInSeconds, endDateInSeconds);

        if (clusters == null) {
            return 0;
        }

        // The primary is looked up among clusters already cut to the range, so a primary with no
        // visits in the range yields 0 rather than its total duration.
        LOILocationOfInterest locationOfInterest = getIdentifiedLOI(locationOfInterestType);

        if (locationOfInterest == null) {
            return 0;
        }

        if (locationOfInterest.getPrimary() == null) {
            return 0;
        }

        float duration = 0;

        LOIVisitCluster cluster;

        // Takes the visit duration of the first range-limited cluster whose id equals the
        // primary's id; if none matches, duration stays 0.
        for (LOIVisitCluster clusterSetCluster : clusters) {
            cluster = clusterSetCluster;

            if (cluster.getId() == locationOfInterest.getPrimary().getId()) {
                duration = cluster.getVisitsDuration();

                break;
            }
        }

        return duration;
    }

    /**
     * Keys are built from both area classes so managers with different area pairs keep separate
     * stored data. Every Type's class is registered before the receiver is created, so the
     * built-in frames are in place before any visit is scored.
     */
    LOIManager(@NonNull Class<VISIT_AREA> visitAreaClass, @NonNull Class<CLUSTER_AREA> clusterAreaClass) {
        if (visitAreaClass == null) {
            throw new RuntimeException("Visit area class must not be null");
        }

        if (clusterAreaClass == null) {
            throw new RuntimeException("Cluster area class must not be null");
        }

        identifiedLoisKey = buildStoreKey("com.weldator.loi.identified_lois", visitAreaClass, clusterAreaClass);
        visitsClustersKey = buildStoreKey("com.weldator.loi.visits_clusters", visitAreaClass, clusterAreaClass);
        String lastPositionKey = buildStoreKey("com.weldator.loi.last_visit", visitAreaClass, clusterAreaClass);
        String firstReceivedVisitTimestampKey = buildStoreKey("com.weldator.loi.first_received_visit", visitAreaClass, clusterAreaClass);
        String callbackClassesKey = buildStoreKey("com.weldator.loi.callback_classes", visitAreaClass, clusterAreaClass);

        lastPositionStore = new PersistentObjectsHandler.PersistentObjectHandler<>(new TypeToken<LOIPosition>() {
        }, lastPositionKey);
        firstReceivedVisitStore = new PersistentObjectsHandler.PersistentObjectHandler<>(new TypeToken<Long>() {
        }, firstReceivedVisitTimestampKey);
        callbackClassesStore = new PersistentObjectsHandler<>(new TypeToken<LinkedHashMap<String, HashSet<String>>>() {
        }, callbackClassesKey);
        timeFrames = new ArraySet<>();
        listeners = new CopyOnWriteArraySet<>();

        this.visitAreaClass = visitAreaClass;

        gsonBuilder = new GsonBuilder();
        // registerTypeAdapter matches the declared type LOIArea exactly, so fields declared with
        // that type are written with their concrete class name and read back as that class.
        gsonBuilder.registerTypeAdapter(LOIArea.class, new InterfaceAdapter<LOIArea>());

        this.visitFilter = new VisitAgeChecker();
        this.clusterManager = new LOIVisitClusterer<>(clusterAreaClass);
        this.loiIdentifier = new LoiScorer();
        this.loiCollapser = new LOIDecider();

        for (LOITimeFrame.Type timeFrameType : LOITimeFrame.Type.values()) {
            registerTimeFrame(timeFrameType.getTimeFrameClass());
        }

        // Runs on the main thread because it is registered without a handler; it only parses and
        // converts, leaving stored data to the worker thread.
        positionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                if (state == ManagerState.STOPPED) {
                    return;
                }

                String json = intent.getStringExtra("com.weldator.intent.extra.position");
                Position position;

                // A malformed extra is logged and dropped; a missing extra makes fromJson return
                // null, which the next check drops.
                try {
                    position = new Gson().fromJson(json, Position.class);
                } catch (Throwable t) {
                    Logger.error("LOI-MANAGER", "Error occurred during Position " + "deserialization: " + t.getMessage());
                    return;
                }

                if (position == null) {
                    return;
                }

                // The adjusted millisecond values are truncated to whole seconds, e.g. 1999
                // becomes 1, so positions within the same second share a start second for
                // createVisit.
                long timestampStartSeconds = TimeUnit.MILLISECONDS.toSeconds(TimeFormatter.toAdjustedMillis(position.detectedAt));
                long timestampEndSeconds = TimeUnit.MILLISECONDS.toSeconds(TimeFormatter.toAdjustedMillis(position.confirmedAt));
                LOIPosition loiPosition = new LOIPosition(position.lat, position.lng, timestampStartSeconds, timestampEndSeconds);

                processPosition(loiPosition);
            }
        };
    }

    /**
     * All work runs on the worker handler, so positions are handled one at a time in arrival
     * order. A fresh visit area is created through the VISIT_AREA no-argument constructor for each
     * position; if that fails the position is dropped and the stored last position stays
     * unchanged.
     */
    private void processPosition(LOIPosition newPosition) {
        handler.post(() -> {
            VISIT_AREA area;

            try {
                area = visitAreaClass.newInstance();
            } catch (Throwable t) {
                Logger.error("LOI-MANAGER", "Error occurred during creation of visit area instance: " + t.getMessage());
                return;
            }

            area.build(newPosition.lat, newPosition.lng, 15.0);
            area.build(null);

            LOIPosition lastPosition = lastPositionStore.get();
            Visit<VISIT_AREA> visit = createVisit(lastPosition, newPosition);

            visit.setArea(area);

            // A filtered visit returns before the last position is saved, so the next position is
            // compared with the last accepted one, not with this one.
            if (visitFilter.isRecent(visit)) {
                Logger.debug("LOI-MANAGER", "Visit filtered: " + visit.toString());
                return;
            }

            lastPositionStore.set(newPosition);

            processVisit(visit);
        });
    }

    private Visit<VISIT_AREA> createVisit(@Nullable LOIPosition lastPosition, @NonNull LOIPosition newPosition) {
        // If the stored last position has the same start second, the visit's duration is counted
        // from that stored position's end instead of from the start.
        Visit<VISIT_AREA> newVisit = new Visit<>(newPosition.timestampStartSeconds, newPosition.timestampEndSeconds);

        //Positions sharing the same start timestamp belong to the same visit.
        if (lastPosition != null && lastPosition.timestampStartSeconds == newPosition.timestampStartSeconds) {
            // Example: stored 100..160 and new 100..220 give a visit spanning 100..220 with offset
            // 160.
            newVisit.setOffsetSeconds(lastPosition.timestampEndSeconds);
        }

        return newVisit;
    }

    /**
     * Order matters: the first visit timestamp is set before scoring so the scorer receives it
     * even for the first visit, and the previous LOIs are loaded before the new ones overwrite
     * them, since notifyPrimaryClusterChanges needs both to detect a change.
     */
    private void processVisit(Visit<VISIT_AREA> newVisit) {
        if (newVisit == null) {
            return;
        }

        if (newVisit.getArea() == null) {
            return;
        }

        //Remember the timestamp of the first received visit, if not stored yet.
        if (firstReceivedVisitStore.get() == null) {
            firstReceivedVisitStore.set(newVisit.getStartSeconds());
            Logger.debug("LOI-MANAGER", "Set first received visit timestamp to value " + newVisit.getStartSeconds());
        }

        // loadClusters supplies an empty set when nothing is stored or parsing fails; the
        // clusterer returns the set that replaces the stored one.
        Set<LOIVisitCluster> clusters = loadClusters();
        clusters = clusterManager.addVisit(newVisit, clusters);
        storeClusters(clusters);

        Set<LOILocationOfInterest> identifiedLOIs = loiIdentifier.scoreClusters(
                clusters,
                timeFrames,
                firstReceivedVisitStore.get());

        identifiedLOIs = loiCollapser.decideLocations(identifiedLOIs);
        Set<LOILocationOfInterest> lastIdentifiedLOIs = loadIdentifiedLOIs();

        storeIdentifiedLOIs(identifiedLOIs);
        notifyPrimaryClusterChanges(lastIdentifiedLOIs, identifiedLOIs);
    }

    /**
     * A type is reported when it has a primary now and before it had no stored LOI, an empty one,
     * one without a primary, or a primary with a different id; an unchanged primary id notifies
     * nobody. Example: HOME primary 3 before and 5 now calls every listener and the HOME callback
     * classes once.
     */
    private void notifyPrimaryClusterChanges(Set<LOILocationOfInterest> lastIdentifiedLOIs, Set<LOILocationOfInterest> identifiedLOIs) {
        if (identifiedLOIs == null) {
            return;
        }

        if (identifiedLOIs.isEmpty()) {
            return;
        }

        LOILocationOfInterest identifiedLOI;
        LOILocationOfInterest lastIdentifiedLOI;

        for (LOILocationOfInterest loi : identifiedLOIs) {
            identifiedLOI = loi;

            if (identifiedLOI == null || identifiedLOI.isEmpty() || identifiedLOI.getPrimary() == null) {
                continue;
            }

            lastIdentifiedLOI = null;

            // lastIdentifiedLOIs comes from loadIdentifiedLOIs, which returns an empty set rather
            // than null, so on the first run no previous LOI is found and every type with a
            // primary is reported.
            for (LOILocationOfInterest lLoi : lastIdentifiedLOIs) {
                if (identifiedLOI.getType().equals(lLoi.getType())) {
                    lastIdentifiedLOI = lLoi;
                    break;
                }
            }

            if (lastIdentifiedLOIs.isEmpty() || lastIdentifiedLOI == null || lastIdentifiedLOI.isEmpty() || lastIdentifiedLOI.getPrimary() == null || lastIdentifiedLOI.getPrimary().getId() != identifiedLOI.getPrimary().getId()) {

                Logger.debug("LOI-MANAGER", "Found new primary cluster for type " + identifiedLOI.getType().name() + ", calling listeners");
                // Listeners run synchronously on the worker thread, before the reflective
                // callbacks are posted to the main thread.
                for (PrimaryClusterListener locationOfInterestListener : listeners) {
                    locationOfInterestListener.onPrimaryClusterChanged(identifiedLOI);
                }

                notifyLocationCallbacks(identifiedLOI);
            }
        }
    }

    /**
     * Each stored class name is loaded and created with its no-argument constructor on every
     * change, and the callback is posted to the main looper with the primary's id and coordinates.
     * Which callback runs depends on the interface the instance implements, checking the home
     * interface first. The loop stops after the first class implementing either interface; a class
     * that fails to load or construct is logged and the next is tried.
     */
    private void notifyLocationCallbacks(LOILocationOfInterest identifiedLocationOfInterest) {
        if (identifiedLocationOfInterest == null) {
            return;
        }

        if (identifiedLocationOfInterest.isEmpty()) {
            return;
        }

        LOILocationOfInterest.LOILocationOfInterestObject loiObject = identifiedLocationOfInterest.getPrimary();

        if (loiObject == null) {
            return;
        }

        HashSet<String> classNames = callbackClassesStore.get(identifiedLocationOfInterest.getType().name());

        if (classNames == null) {
            return;
        }

        for (String className : classNames) {
            try {

                Object object = Class.forName(className).newInstance();

                if (object instanceof WeldaTor.IHomeLocationListener) {
                    WeldaTor.IHomeLocationListener listener = (WeldaTor.IHomeLocationListener) object;

                    WeldaTor.HomeLocation location = new WeldaTor.HomeLocation(loiObject.getId(), loiObject.getLat(), loiObject.getLng());
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(() -> listener.onNewHomeLocationDetected(location));
                    break;
                } else if (object instanceof WeldaTor.IWorkLocationListener) {
                    WeldaTor.IWorkLocationListener listener = (WeldaTor.IWorkLocationListener) object;

                    WeldaTor.WorkLocation location = new WeldaTor.WorkLocation(loiObject.getId(), loiObject.getLat(), loiObject.getLng());
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(() -> listener.onNewWorkLocationDetected(location));
                    break;
                }
            } catch (Throwable t) {
                Logger.error("CLIENT_APP", "Error occurred during " + t);
            }
        }
    }

    /**
     * Quits the looper of an earlier start, so a second start without stop leaves one running
     * worker. getLooper blocks until the started thread has prepared its looper, so the handler is
     * built on a live looper.
     */
    private void startWorkerThread(@NonNull Context context) {
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
        HandlerThread thread = new HandlerThread("LOI-Manager-Thread", Process.THREAD_PRIORITY_BACKGROUND);
        CrashHandler.install(context.getApplicationContext(), thread);

        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private void registerPositionReceiver(@NonNull Context context) {
        // From API 33, registerReceiver needs an exported flag. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app; before API 33 ContextCompat does it with a
        // permission that only this app holds.
        ContextCompat.registerReceiver(context, positionReceiver, positionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterPositionReceiver(@NonNull Context context) {
        context.unregisterReceiver(positionReceiver);
    }

    /**
     * For area classes with simple names A and B and prefix "com.weldator.loi.visits_clusters"
     * this yields "com.weldator.loi.visits_clusters_A-B.v1".
     */
    private String buildStoreKey(String keyPrefix, Class<VISIT_AREA> visitAreaClass, Class<CLUSTER_AREA> clusterAreaClass) {
        return keyPrefix + "_" + visitAreaClass.getSimpleName() + "-" + clusterAreaClass.getSimpleName() + "." + "v1";
    }

    /**
     * Any read or parse failure is logged and treated like no data, so a corrupt entry yields an
     * empty set that the next storeClusters overwrites.
     */
    private Set<LOIVisitCluster> loadClusters() {
        String storedContent;
        Set<LOIVisitCluster> visitClusters = null;
        Gson gson;

        try {
            storedContent = PreferenceStore.getString(visitsClustersKey);
            gson = gsonBuilder.create();
            visitClusters = gson.fromJson(storedContent, new TypeToken<Set<LOIVisitCluster>>() {
            }.getType());
        } catch (Throwable t) {
            Logger.error("LOI-MANAGER", "Error occurred during clusters deserialization: " + t.getMessage());
        }

        //Return new instance if value is null.
        if (visitClusters == null) {
            visitClusters = new ArraySet<>();
        }

        Logger.debug("LOI-MANAGER", "Found " + visitClusters.size() + " stored " + (visitClusters.size() == 1 ? "cluster" : "clusters"));
        return visitClusters;
    }

    /**
     * Replaces the whole stored value; clusterList must be non-null because its size is read for
     * the log.
     */
    private void storeClusters(Set<LOIVisitCluster> clusterList) {
        Gson gson = gsonBuilder.create();
        String value = gson.toJson(clusterList);

        PreferenceStore.putString(visitsClustersKey, value);
        Logger.debug("LOI-MANAGER", "Stored " + clusterList.size() + (clusterList.size() == 1 ? " cluster" : " clusters"));
    }

    /**
     * Unlike loadClusters, a read or parse failure is not logged; it just yields an empty set.
     */
    private Set<LOILocationOfInterest> loadIdentifiedLOIs() {
        String storedContent;
        Set<LOILocationOfInterest> locationsOfInterest;
        Gson gson;

        try {
            storedContent = PreferenceStore.getString(identifiedLoisKey);
            gson = gsonBuilder.create();
            locationsOfInterest = gson.fromJson(storedContent, new TypeToken<Set<LOILocationOfInterest>>() {
            }.getType());
        } catch (Throwable t) {
            locationsOfInterest = new ArraySet<>();
        }

        //Return new instance if value is null.
        if (locationsOfInterest == null) {
            locationsOfInterest = new ArraySet<>();
        }

        return locationsOfInterest;
    }

    private void storeIdentifiedLOIs(Set<LOILocationOfInterest> locationsOfInterest) {
        Gson gson = gsonBuilder.create();
        String value = gson.toJson(locationsOfInterest);

        PreferenceStore.putString(identifiedLoisKey, value);
        Logger.debug("LOI-MANAGER", "Stored " + locationsOfInterest.size() + " identified" + (locationsOfInterest.size() == 1 ? " loi" : " lois"));
    }

    /**
     * Wraps a value as an object with CLASSNAME set to its runtime class name and DATA holding its
     * serialized form, and on reading loads CLASSNAME and deserializes DATA as that class.
     * Serializing through the context uses the runtime class, which does not map to this adapter
     * since it is registered only for LOIArea itself.
     */
    private static class InterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
        public final static String CLASSNAME = "CLASSNAME";
        public final static String DATA = "DATA";

        @Override
        public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Expects the shape written by serialize; an element without a primitive CLASSNAME
            // fails here.
            String className = ((JsonPrimitive) jsonObject.get(CLASSNAME)).getAsString();
            Class<?> clazz = loadClass(className);

            return context.deserialize(jsonObject.get(DATA), clazz);
        }

        @Override
        public JsonElement serialize(T jsonElement, Type type, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CLASSNAME, jsonElement.getClass().getName());
            jsonObject.add(DATA, context.serialize(jsonElement));

            return jsonObject;
        }

        @SuppressWarnings("rawtypes")
        Class<?> loadClass(String className) {
            try {
                return Class.forName(className);
            } catch (Throwable t) {
                Logger.error("LOI-MANAGER", "Error occurred getting class for name: " + t.getMessage());

                return null;
            }
        }
    }

    /**
     * Stored as-is by lastPositionStore; both timestamps are in seconds after the receiver's
     * conversion.
     */
    private static class LOIPosition implements ISerializable {
        double lat;
        double lng;
        long timestampStartSeconds;
        long timestampEndSeconds;

        LOIPosition(double lat, double lng, long timestampStartSeconds, long timestampEndSeconds) {
            this.lat = lat;
            this.lng = lng;
            this.timestampStartSeconds = timestampStartSeconds;
            this.timestampEndSeconds = timestampEndSeconds;
        }

    }
}
