package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

/**
 * This class controls position tracking: it filters the detected positions, stores them and dispatches them to the listeners.
 */
class TrackingManager {

    private final WeldaTorService service;

    private final ReceiverRegistry<PositionCallback> positionListeners;
    private final ReceiverRegistry<PositionListener> detectionListeners;

    private final LocationModeReceiver locationModeReceiver;
    private SpeedAdaptivityController adaptiveTracker;

    final PositionHandler positionHandler;
    final LocationRequester locationRequester;

    @Nullable
    private Position lastPosition;

    @Nullable
    private PositionDetector.Detection lastDetection;

    //Tracking profile data
    private int granularity;
    @Nullable
    private WeldaTor.TrackingProfile.SpeedAdaptivity speedAdaptivity;
    //Is the adaptive tracking currently active?
    private boolean adaptiveTrackingActive = false;

    /**
     * The order matters: the handler and requester need this manager to exist, the requester reads
     * the service context while being built, and both loads need the service for the consent map.
     */
    TrackingManager(WeldaTorService service) {
        this.service = service;

        this.positionListeners = new ReceiverRegistry<>();
        this.detectionListeners = new ReceiverRegistry<>();

        this.locationModeReceiver = new LocationModeReceiver(this);

        this.positionHandler = new PositionHandler(this);
        this.locationRequester = new LocationRequester(this);

        // A position or detection stored by an earlier run seeds the filters, so the first fresh
        // fix is checked against it rather than accepted unconditionally.
        loadLastPosition();
        loadLastDetection();
    }

    /**
     * Load the last known position from storage.
     */
    private void loadLastPosition() {
        String lastDetected = PreferenceStore.getString("com.weldator.tracking.last-detected.v2");

        Logger.debug("POSITIONING-TRACKING", "last detected from storage: " + lastDetected);
        if(lastDetected != null) {
            this.lastPosition = new Position.PositionFactory(service.loadConsentMap()).fromJson(lastDetected);
            // A stored elapsed-real-time value is reset before isNewerThanLast compares fresh
            // positions against it. A stored value that fromJson turns into null leaves
            // lastPosition null.
            if(this.lastPosition != null)
                this.lastPosition.resetElapsedRealTime();
        }
        // Serialising only feeds the log, so a Gson failure here costs the log line and nothing
        // else.
        try {
            Logger.debug("POSITIONING-TRACKING", "last detected in memory: " + new Gson().toJson(this.lastPosition));
        } catch (Exception ignored) {}
    }

    /**
     * Load the last known detection from storage.
     */
    private void loadLastDetection() {
        String lastDetection = PreferenceStore.getString("com.weldator.tracking.last-detection.v1");

        Logger.debug("POSITIONING-TRACKING", "last detection from storage: " + lastDetection);
        if(lastDetection != null) {
            // The parsed detection is used without a null check. resetElapsedRealTime runs on
            // whatever Gson returns.
            this.lastDetection = new Gson().fromJson(lastDetection, PositionDetector.Detection.class);
            this.lastDetection.resetElapsedRealTime();
        }
        try {
            Logger.debug("POSITIONING-TRACKING", "last detection in memory: " + new Gson().toJson(this.lastDetection));
        } catch (Exception ignored) {}
    }

    /**
     * Sets the last known position and stores it in storage.
     * @param position The last detected position.
     */
    private void setLastPosition(Position position) {
        // Only successful detections reach this, so lastPosition always holds the last accepted
        // fix, never a failed detection.
        this.lastPosition = position;
        storePosition(position);
    }

    /**
     * Handle a detection (successful or not). Sets it as the last detection, stores it, and handles the position if the detection is successful.
     * @param detection the detection parsed from the new position, successful or not
     */
    private void handleDetection(PositionDetector.Detection detection) {
        this.lastDetection = detection;
        // Storing comes before dispatching. The detection keeps its androidLocation for the
        // listeners.
        storeDetection(detection);
        if(detection.isSuccessful())
            setLastPosition(detection.position);
    }

    /**
     * Stores a position to storage.
     * @param position The position to store
     */
    private void storePosition(Position position) {
        try {
            PreferenceStore.putString("com.weldator.tracking.last-detected.v2", new Gson().toJson(position));
        } catch (Exception e) {
            Logger.error("POSITIONING-TRACKING", "Error storing last detected position, cause: " + e.getClass().getName());
        }
    }

    /**
     * Stores a detection to storage, without its Android location.
     * @param detection The detection to store
     */
    private void storeDetection(PositionDetector.Detection detection) {
        // The Android Location is cleared while serialising and put back afterwards, so the
        // stored JSON never includes it.
        Location androidLocation = detection.androidLocation;
        detection.androidLocation = null;
        try {
            PreferenceStore.putString("com.weldator.tracking.last-detection.v1", new Gson().toJson(detection));
        } catch (Exception e) {
            Logger.error("POSITIONING-TRACKING", "Error storing last detection, cause: " + e.getClass().getName());
        }
        detection.androidLocation = androidLocation;
    }

    /**
     * Called whenever a new position has passed the checks.
     * Checks that enough time passed since the last detected position, stores the detection and dispatches it to the listeners
     * @param detection The newly detected detection
     * @param currentPosition The new position parsed from the detection
     */
    private void onNewDetection(PositionDetector.Detection detection, Position currentPosition) {
        // The gate is 300000 (five minutes in milliseconds) while adaptive tracking is active,
        // otherwise 1000 (one second).
        long timeDiff = adaptiveTrackingActive ? 300000L : 1000L;
        // The comparison is strict. With the one-second gate, a fix at t=1000 after one at t=0 is
        // dropped, and one at t=1001 is accepted.
        if(lastPosition == null || currentPosition.detectedAt - lastPosition.detectedAt > timeDiff) {
            Logger.info("POSITIONING-TRACKING", "New detection accepted: " + detection.toString());
            handleDetection(detection);
            dispatchDetection(detection);
        }
        // The adaptive tracker sees every position that passed the checks, including those the
        // time gate just dropped.
        if(adaptiveTracker != null)
            adaptiveTracker.onPositionUpdate(currentPosition);
    }

    /**
     * Sends the detection and/or position to the listeners
     * @param detection The successful or unsuccessful detection
     */
    private void dispatchDetection(PositionDetector.Detection detection) {
        // Detection listeners hear about every detection. Position listeners and the broadcast
        // only hear about successful ones.
        notifyDetectionListeners(detection);
        if(detection.isSuccessful()) {
            notifyPositionListaners(detection.position);
            broadcastPosition(detection.position);
        }
    }

    /**
     * Sends the current position as an intent broadcast.
     * @param currentPosition The position to broadcast
     */
    private void broadcastPosition(final Position currentPosition) {
        Intent intent = new Intent();
        intent.putExtra("com.weldator.tracker.intent_extra_position", new Gson().toJson(currentPosition));
        intent.setAction("com.weldator.tracker.intent.action.new_position");
        // Setting the package keeps the broadcast inside this app's own package. The position
        // travels as a JSON string extra.
        intent.setPackage(service.getContext().getPackageName());
        service.getContext().sendBroadcast(intent);
    }

    /**
     * Sends detection callbacks to all the listeners.
     * @param detection The detection to send
     */
    private void notifyDetectionListeners(PositionDetector.Detection detection) {
        Logger.info("POSITIONING-TRACKING", "Sending Detection callbacks...");
        for(final PositionListener listener : detectionListeners.getReceivers()) {
            // Each listener is posted through the registry rather than called directly, so
            // delivery happens later and outside this loop.
            detectionListeners.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDetection(detection);
                }
            }, listener);
        }
    }

    /**
     * Sends position callbacks to all the listeners.
     * @param currentPosition The new position to send
     */
    private void notifyPositionListaners(Position currentPosition) {
        Logger.info("POSITIONING-TRACKING", "...Sending Position callbacks");
        for(final PositionCallback listener : positionListeners.getReceivers()) {
            positionListeners.post(new Runnable() {
                @Override
                public void run() {
                    // The second argument is always null on this path, because only successful
                    // positions get here.
                    listener.onPositionLocation(currentPosition, null);
                }
            }, listener);
        }
    }

    /**
     * Starts the tracking operations including retrieving info from storage, configuring the adaptive tracker and requesting location updates
     */
    void start() {
        Logger.info("POSITIONING-TRACKING", "Tracking Manager is STARTING");
        // This must run before the adaptive tracker is built, because it fills granularity and
        // speedAdaptivity from the stored profile.
        new TrackingSettings(this).applyStoredProfile();

        // Every start() builds a fresh controller. Its callback flips adaptiveTrackingActive,
        // which switches the gate in onNewDetection between one second and five minutes.
        this.adaptiveTracker = new SpeedAdaptivityController(granularity, speedAdaptivity, 1000, new SpeedAdaptivityController.SpeedAdaptiveListener() {
            @Override
            public void onAdaptiveModeChanged(boolean isAdaptiveTrackingActive) {
                Logger.debug("POSITIONING-TRACKING", "Adaptive tracking is " + (isAdaptiveTrackingActive ? "ACTIVE" : "NOT ACTIVE"));
                adaptiveTrackingActive = isAdaptiveTrackingActive;
            }
        });
        // The mode receiver is registered before the first request. If the request is blocked
        // because location is off, a later mode change can then retry it.
        locationModeReceiver.startListening();
        locationRequester.requestLocationUpdates();
    }

    /**
     * Stops tracking operations by unregistering the location mode receiver
     */
    void stop() {
        Logger.info("POSITIONING-TRACKING", "Tracking Manager is STOPPING");
        // Only the mode receiver is unregistered here. Location updates requested in start() and
        // any pending retry are left as they are.
        locationModeReceiver.stopListening();
    }

    @Nullable
    PositionDetector.Detection getLastDetection() {
        return lastDetection;
    }

    /**
     * Returns the current granularity, from the adaptive tracker when it exists, never lower than 10.
     */
    int getGranularity() {
        int current = adaptiveTracker == null ? granularity : adaptiveTracker.getAdaptiveGranularity();
        // The result has a floor of 10. An adaptive granularity of 5 is reported as 10, and 30
        // stays 30.
        return Math.max(10, current);
    }

    void setPositionListener(PositionCallback listener) {
        Logger.info("POSITIONING-TRACKING", "Setting listener");
        positionListeners.addReceiver(listener);
    }

    void removePositionListener(PositionCallback listener) {
        Logger.info("POSITIONING-TRACKING", "Removing listener");
        positionListeners.removeReceiver(listener);
    }

    void setDetectionListener(PositionListener listener) {
        Logger.info("POSITIONING-TRACKING", "Setting detection listener");
        detectionListeners.addReceiver(listener);
    }

    void removeDetectionListener(PositionListener listener) {
        Logger.info("POSITIONING-TRACKING", "Removing detection listener");
        detectionListeners.removeReceiver(listener);
    }

    /**
     * Broadcast receiver dedicated to catching updates on the location providers.
     */
    private static class LocationModeReceiver extends BroadcastReceiver {
        final TrackingManager manager;
        private LocationModeReceiver(TrackingManager manager) {
            this.manager = manager;
        }

        /**
         * Register to receive updates on the Location Providers
         */
        void startListening() {
            IntentFilter filter = new IntentFilter();
            // Mode changes are announced by MODE_CHANGED_ACTION from KitKat on, and by
            // PROVIDERS_CHANGED_ACTION before that.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                filter.addAction(LocationManager.MODE_CHANGED_ACTION);
            } else {
                filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            }
            // From API 33 the flags overload is used, where 4 is Context.RECEIVER_NOT_EXPORTED. In
            // both branches, onReceive runs on the service handler.
            if (Build.VERSION.SDK_INT >= 33) {
                manager.service.getContext().registerReceiver(this, filter, null, manager.service.getHandler(), 4);
            } else {
                manager.service.getContext().registerReceiver(this, filter, null, manager.service.getHandler());
            }
        }

        void stopListening() {
            // Unregistering a receiver that isn't registered throws IllegalArgumentException.
            // Catching it lets stop() run without a matching start().
            try {
                manager.service.getContext().unregisterReceiver(this);
            } catch (IllegalArgumentException unregFail) {
                Logger.error("POSITIONING-TRACKING", "Called stopListening() but receiver is not registered");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the instant retry for the "location off" case, which schedules no backoff
            // retry of its own. The blocked flag set by canRequestLocation is what enables it.
            if(manager.locationRequester.blocked && LocationUtils.isLocationAvailable(context)) {
                manager.locationRequester.requestLocationUpdates();
            }

            // This runs on every mode change, whether or not a request was retried.
            LocationUtils.pushLowAccuracyUpdate(manager.service);
        }
    }

    /**
     * Class that loads, stores and applies the tracking settings
     */
    static class TrackingSettings {
        private final TrackingManager manager;

        TrackingSettings(TrackingManager manager) {
            this.manager = manager;
        }

        /**
         * Returns a TrackingModel that has its active field set to true and will include the tracking profile
         * @return default tracking model with object's information
        */
        static ApiClient.ModuleModel.ConfigurationModel.TrackingModel buildTrackingModel() {
            ApiClient.ModuleModel.ConfigurationModel.TrackingModel model = new ApiClient.ModuleModel.ConfigurationModel.TrackingModel();
            model.active = true;
            // Each call reads and parses the stored profile again. Granularity and gpsUsage both
            // come from that same stored data.
            model.granularity = loadTrackingProfile().granularity;
            model.gpsUsage = loadTrackingProfile().gpsUsage.toString();
            return model;
        }

        /**
         * Load {@link WeldaTor.TrackingProfile} from storage.
         * @return The stored object
         */
        static WeldaTor.TrackingProfile loadTrackingProfile() {
            WeldaTor.TrackingProfile profile;
            String loadedProfile = PreferenceStore.getString("com.weldator.position.tracking-profile");
            // When no profile is stored, the default profile is used.
            if (loadedProfile != null) {
                Logger.debug("POSITIONING-TRACKING", "found stored tracking profile: " + loadedProfile);
                WeldaTor.TrackingProfile.Serializable serializable = new Gson().fromJson(loadedProfile, WeldaTor.TrackingProfile.Serializable.class);
                // If the stored JSON parses to null, the default profile is used and an error is
                // logged instead of failing.
                if (serializable == null) {
                    Logger.error("POSITIONING-TRACKING", "Invalid serializable tracking profile json");
                    profile = new WeldaTor.TrackingProfile.Builder().create();
                } else {
                    profile = new WeldaTor.TrackingProfile.Builder().createFromSerializable(serializable);
                }
            } else {
                profile = new WeldaTor.TrackingProfile.Builder().create();
                try {
                    Logger.debug("POSITIONING-TRACKING", "returning default tracking profile:" + new Gson().toJson(profile.getSerializable()));
                } catch (Exception ignored) {}
            }
            return profile;
        }

        /**
         * Store {@link WeldaTor.TrackingProfile} to storage.
         * @param trackingProfile The object to store
         */
        static void storeTrackingProfile(WeldaTor.TrackingProfile trackingProfile) {
            Logger.debug("POSITIONING-TRACKING", "storeTrackingProfile()");
            WeldaTor.TrackingProfile.Serializable serializable = trackingProfile.getSerializable();
            try {
                // This uses the same key and serializable form that loadTrackingProfile parses
                // back. A failure is logged, and the old value stays in place.
                PreferenceStore.putString("com.weldator.position.tracking-profile", new Gson().toJson(serializable));
            } catch (Exception e) {
                Logger.error("POSITIONING-TRACKING", "Error storing tracking profile, cause: " + e.getClass().getName());
            }
        }

        /**
         * Get whether the wake ups reduction setting has been set.
         * @return The value
         */
        static boolean getWakeUpsReduction() {
            return PreferenceStore.getBoolean("com.weldator.position.wake_ups_reduction_v1");
        }

        /**
         * Set whether the wake ups reduction setting has been set. Errors are logged.
         * @param reduceWakeUps Value to be stored
         */
        static void setWakeUpsReduction(boolean reduceWakeUps) {
            Logger.debug("POSITIONING-TRACKING", "Storing wake ups reduction with value: " + reduceWakeUps);
            try {
                PreferenceStore.putBoolean("com.weldator.position.wake_ups_reduction_v1", reduceWakeUps);
            } catch (Exception e) {
                Logger.error("POSITIONING-TRACKING", "Error storing wake ups reduction, cause: " + e.getClass().getName());
            }
        }

        /**
         * Get whether the balanced power accuracy setting has been set.
         * @return The value
         */
        static boolean getBalancedPowerAccuracy() {
            return PreferenceStore.getBoolean("com.weldator.position.balanced_power_accuracy_v1");
        }

        /**
         * Set whether balanced power accuracy setting has been set. Errors are logged.
         * @param useBalancedPowerAccuracy Value to be stored
         */
        static void setBalancedPowerAccuracy(boolean useBalancedPowerAccuracy) {
            Logger.debug("POSITIONING-TRACKING", "Storing balanced power accuracy with value: " + useBalancedPowerAccuracy);
            try {
                PreferenceStore.putBoolean("com.weldator.position.balanced_power_accuracy_v1", useBalancedPowerAccuracy);
            } catch (Exception e) {
                Logger.error("POSITIONING-TRACKING", "Error storing balanced power accuracy, cause: " + e.getClass().getName());
            }
        }

        /**
         * Send the GPS usage of the tracking profile as a module update
         * @param profile The tracking profile to be sent
         */
        private void updateTrackingProfile(WeldaTor.TrackingProfile profile) {
            Logger.debug("POSITIONING-TRACKING-MODULE UPDATE", "updateTrackingProfile()");
            ApiClient.ModuleModel model = createModuleModel();
            // Only gpsUsage is filled. The tracking model's other fields keep whatever the fresh
            // TrackingModel holds.
            model.configuration.tracking.gpsUsage = profile.gpsUsage.toString();
            manager.service.mainModule.moduleStore.startUpdateTask(model);
        }

        private ApiClient.ModuleModel createModuleModel() {
            ApiClient.ModuleModel moduleModel = new ApiClient.ModuleModel();
            moduleModel.configuration = new ApiClient.ModuleModel.ConfigurationModel();
            moduleModel.configuration.tracking = new ApiClient.ModuleModel.ConfigurationModel.TrackingModel();
            return moduleModel;
        }

        /**
         * Load the stored tracking profile to memory and send it as a module update
         */
        void applyStoredProfile() {
            WeldaTor.TrackingProfile profile = loadTrackingProfile();
            // These fields are written straight into the manager. start() relies on them being set
            // before it builds the adaptive tracker.
            manager.granularity = profile.granularity;
            manager.speedAdaptivity = profile.speedAdaptivity;
            updateTrackingProfile(profile);
        }
    }

    /**
     * Requests location updates when the location permission is granted and geolocation is available.
     * The blocked flag is set when the last request failed because either was missing.
     */
    static class LocationRequester {
        private final TrackingManager manager;
        private boolean locationPermissionGranted;
        /**
         * The arguments are 15 000 ms, 600 000 ms and a factor of 2.
         */
        private final ExponentialBackoff backoff = new ExponentialBackoff(15 * 1000L, 10 * 60 * 1000L, 2F);
        private boolean blocked;

        LocationRequester(TrackingManager manager) {
            this.manager = manager;
            // The initial permission state is the baseline for refreshPermissionState. A
            // high-accuracy update is pushed only when the permission changes from this value.
            locationPermissionGranted = LocationUtils.hasLocationPermission(manager.service.getContext());
        }

        /**
         * Request updates with all the relevant location providers if we have the necessary permission and the location is available
         */
        void requestLocationUpdates() {
            // When this returns early, canRequestLocation has already set blocked and, when
            // permission is missing, scheduled a retry.
            if (!canRequestLocation()) {
                return;
            }
            LocationUpdatesBroadcastReceiver.requestLocationUpdates(manager.service.getContext());
        }

        private void requestSingleLocation() {
            if (!canRequestLocation()) {
                return;
            }
            LocationUpdatesBroadcastReceiver.requestSingleLocationWithHighAccuracy(manager.service.getContext());
        }

        /**
         * Checks whether a location update can be performed:
         * <ul>
         * <li>If the location permission is not granted, set the blocked flag and schedule a retry.</li>
         * <li>If the location is not available, don't schedule retry but set the blocked flag, so we can instantly retry once it's re-enabled.</li>
         * </ul>
         * @return true if we have all the expected conditions to request location
         */
        private boolean canRequestLocation() {
            refreshPermissionState();
            // Each call that finds the permission missing posts its own delayed retry, and that
            // retry calls back here.
            if (!locationPermissionGranted) {
                Logger.debug("POSITIONING-TRACKING", "Location permission not granted");
                blocked = true;
                scheduleRetry();
                return false;
            }
            // No retry is scheduled here. The mode receiver re-requests once location comes back
            // on and blocked is set.
            if (!LocationUtils.isLocationAvailable(manager.service.getContext())) {
                Logger.debug("POSITIONING-TRACKING", "Geolocation disabled");
                blocked = true;
                return false;
            }
            return true;
        }

        /**
         * Schedule a retry of the location update request with an exponential backoff delay.
         */
        private void scheduleRetry() {
            // The delay is cast to int, as required by the postDelayed call below.
            int delay = (int) backoff.nextDelay();
            manager.service.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestLocationUpdates();
                }
            }, delay);
        }

        /**
         * Refresh the permission state and push an update in case it changed.
         */
        private void refreshPermissionState() {
            boolean permissionState = LocationUtils.hasLocationPermission(manager.service.getContext());
            // The update is pushed only when the state flips, in either direction, since the last
            // check.
            if (locationPermissionGranted != permissionState) {
                LocationUtils.pushHighAccuracyUpdate(manager.service);
            }
            locationPermissionGranted = permissionState;
        }
    }

    /**
     * Class containing methods to determine if a position is suitable.
     * Helps filter out the worst positions before they are dispatched.
     */
    static class AccuracyFilter {
        final TrackingManager manager;

        public AccuracyFilter(TrackingManager manager) {
            this.manager = manager;
        }

        /**
         * Checks if the position is newer than the last known one
         * @param position position to check
         * @return true if position is newer
         */
        private boolean isNewerThanLast(Position position) {
            // Positions are ordered by elapsed real time, not wall clock, so clock changes can't
            // reorder them.
            return manager.lastPosition == null || position.elapsedRealTime > manager.lastPosition.elapsedRealTime;
        }

        /**
         * Checks whether a position has acceptable accuracy
         * @param position position to check
         * @return true if position accuracy is acceptable
         */
        private boolean isAccuracyAcceptable(Position position) {
            AccuracyLevel accuracyLevel = AccuracyLevel.getFromPosition(position);
            Logger.debug("POSITIONING-TRACKING", "Accuracy: " + accuracyLevel);

            switch (accuracyLevel) {
                case GOOD:
                    return true;

                case BAD:
                    //always check if the location was due to actual travel
                    return isAcceptedByTravel(position);

                case VERY_BAD:
                    return false;

                default:
                    Logger.error("POSITIONING-TRACKING", "default case in AccuracyLevel");
                    return false;
            }
        }

        /**
         * Checks that the average speed of a position is plausible.
         * @param position position to check
         * @return true if the position seems plausible
         */
        private boolean isSpeedPlausible(Position position) {
            if (manager.lastPosition == null)
                return true;

            Position.Speed averageSpeed = LocationUtils.getCurrentSpeed(position, manager.lastPosition);
            long timeDifference = position.detectedAt - manager.lastPosition.detectedAt;
            // Any average speed is accepted once more than two hours (7 200 000 ms) separate the
            // fixes. Example: a value of 500 is accepted after three hours, but rejected after ten
            // minutes.
            return (averageSpeed.value < 111.0F) || (timeDifference > 2 * 60 * 60_000L);
        }

        /**
         * Checks if the position's inaccuracy is acceptable with respect to the distance travelled.
         * @param location the new location
         * @return true if accuracy ok, false otherwise
         */
        private boolean isAcceptedByTravel(Position location ) {

            // Only BAD positions reach here. With no earlier fix there is nothing to compare
            // distance against, so the position is kept.
            if(manager.lastPosition == null) {
                Logger.debug("POSITIONING-TRACKING", "keeping location because no cached location");
                return true; //no cached location
            }

            Logger.info("POSITIONING-TRACKING", "even cached location has bad accuracy");
            return isTravelRatioAcceptable(location);
        }

        private boolean isTravelRatioAcceptable(Position location) {
            float travelled = manager.lastPosition.distanceTo(location);
            Logger.info("POSITIONING-TRACKING", "travelled distance: " + travelled);
            // Accuracy is set against the distance travelled. At 300 m accuracy, 2000 m travelled
            // gives 0.15 and is kept, while 500 m travelled gives 0.6 and is dropped.
            double ratio = location.accuracy / travelled;

            // Zero distance makes the ratio infinite for a positive accuracy, so a BAD fix that
            // didn't move is always rejected.
            if(ratio > 0.3f) {
                Logger.info("POSITIONING-TRACKING", "accuracy too bad with respect to the travelled distance, discarding current (ratio: " + ratio + ")");
                return false;
            } else {
                Logger.info("POSITIONING-TRACKING", "accuracy good with respect to the travelled distance, keeping current (ratio: " + ratio + ")");
                return true;
            }
        }

        /**
         * Accuracy thresholds in meters for each level, with separate bounds for GPS and network-based providers.
         */
        enum AccuracyLevel {
            /**
             * Each level covers the range (lower, higher], with the network bounds listed first
             * and then the GPS bounds. For network, GOOD is up to 85 m and BAD is up to 5000 m;
             * for GPS, GOOD is up to 70 m and BAD is up to 250 m.
             */
            GOOD(-1, 85, -1, 70),
            BAD(85, 5000, 70, 250),
            VERY_BAD(5000, Integer.MAX_VALUE, 250, Integer.MAX_VALUE);

            private final int netLowerThreshold;
            private final int netHigherThreshold;

            private final int gpsLowerThreshold;
            private final int gpsHigherThreshold;

            AccuracyLevel(int netLowerThreshold, int netHigherThreshold, int gpsLowerThreshold, int gpsHigherThreshold) {
                this.netLowerThreshold = netLowerThreshold;
                this.netHigherThreshold = netHigherThreshold;
                this.gpsLowerThreshold = gpsLowerThreshold;
                this.gpsHigherThreshold = gpsHigherThreshold;
            }

            @NonNull
            static AccuracyLevel defaultValue() {
                return VERY_BAD;
            }

            /**
             * determines which actual accuracy category the given accuracy value belongs to
             * @param position detected position in order to get accuracy threshold to compare. Unknown providers use the network thresholds.
             * @return {@link AccuracyLevel} that matches the accuracy value
             */
            @NonNull
            static AccuracyLevel getFromPosition(Position position) {
                for (AccuracyLevel value : AccuracyLevel.values()) {
                    // The ranges join with no gap or overlap, so at most one level matches. An
                    // accuracy of -1 or below, or NaN, matches none and falls back to VERY_BAD.
                    if (position.accuracy <= getThreshold(value, false, position) && position.accuracy > getThreshold(value, true, position)) {
                        return value;
                    }
                }
                return defaultValue();
            }

            /**
             * Return one of the acceptable threshold values considering provider type.
             * @param level the accuracy level
             * @param lower true if lower bound, false otherwise
             * @param position parameter from which to get provider
             * @throws NullPointerException if the position has no provider
             * @return the accuracy threshold used to compare accuracy, based on provider
             */
            static int getThreshold(AccuracyLevel level, boolean lower, Position position) {
                // A switch on a String throws NullPointerException when the provider is null.
                switch (position.provider) {
                    case "gps": // actual gps provider
                        if (lower){
                            return level.gpsLowerThreshold;
                        }
                        else{
                            return level.gpsHigherThreshold;
                        }

                    // network-based providers
                    case "region":
                    case "network":
                        if (lower){
                            return level.netLowerThreshold;
                        }
                        else{
                            return level.netHigherThreshold;
                        }

                    // Unknown providers get the looser network bounds. For example, an 80 m fix
                    // from an unknown provider is GOOD, but from "gps" it is BAD.
                    default:
                        if (lower){
                            return level.netLowerThreshold;
                        }
                        else{
                            return level.netHigherThreshold;
                        }
                }
            }
        }
    }

    /**
     * Object dedicated to checking and enriching the detected positions before they are dispatched.
     * Utilizes an {@link AccuracyFilter} object to filter out the worst positions.
     */
    static class PositionHandler {
        final TrackingManager manager;
        private long lastRequestTime;

        PositionHandler(TrackingManager manager) {
            this.manager = manager;
        }

        /**
         * Checks whether a position passes the accuracy, speed and newness checks necessary to be useful.
         * @param position The position to check
         * @return true if it passes all checks
         */
        private boolean passesChecks(Position position) {
            // All three checks always run, so every reason for rejection is logged. A BAD accuracy
            // level can trigger a distance computation.
            AccuracyFilter accuracyChecker = new AccuracyFilter(manager);

            boolean newerThanLast = accuracyChecker.isNewerThanLast(position);
            boolean accuracyAcceptable = accuracyChecker.isAccuracyAcceptable(position);
            boolean speedPlausible = accuracyChecker.isSpeedPlausible(position);

            // newerThanLast is false only when lastPosition exists, so the dereference in the log
            // is reached only with a last position.
            if (!newerThanLast)
                Logger.warning("POSITIONING-TRACKING", "Detected position not newer than the last detected. Last: " + manager.lastPosition.detectedAt + "; Current: " + position.detectedAt);
            if (!accuracyAcceptable)
                Logger.info("POSITIONING-TRACKING", "Detected inaccurate position, accuracy: " + position.accuracy);
            if (!speedPlausible)
                Logger.info("POSITIONING-TRACKING", "Detected position with inaccurate average speed");
            return newerThanLast && accuracyAcceptable && speedPlausible;
        }

        /**
         * Enriches the position with speed, home and work information.
         * @param position The position to enrich.
         */
        private void enrichPosition(Position position) {
            // Speeds are computed against the previous accepted fix before onNewDetection can
            // replace it. lastPosition may be null here.
            position.averageSpeed = LocationUtils.getCurrentSpeed(position, manager.lastPosition);
            position.futureSpeed = LocationUtils.combineSpeeds(position, manager.lastPosition);

            LOILocationOfInterest home = manager.service.mainModule.loiManager.getIdentifiedLOI(LOITimeFrame.Type.HOME);

            if (home != null) {
                LOILocationOfInterest.LOILocationOfInterestObject obj = home.getPrimary();
                if (obj != null) {
                    position.distanceFromHome = new WeldaTor.GeoPoint(position.lat, position.lng).distanceTo(new WeldaTor.GeoPoint(obj.getLat(), obj.getLng()));
                    Logger.info("POSITIONING-TRACKING", "Distance from home is " + position.distanceFromHome + " meters");
                }
            }

            LOILocationOfInterest work = manager.service.mainModule.loiManager.getIdentifiedLOI(LOITimeFrame.Type.WORK);

            if (work != null) {
                LOILocationOfInterest.LOILocationOfInterestObject obj = work.getPrimary();
                if (obj != null) {
                    position.distanceFromWork = new WeldaTor.GeoPoint(position.lat, position.lng).distanceTo(new WeldaTor.GeoPoint(obj.getLat(), obj.getLng()));
                    Logger.info("POSITIONING-TRACKING", "Distance from work is " + position.distanceFromWork + " meters");
                }
            }
        }

        /**
         * This operation will be posted to the service handler.
         * Handle the new position, checking if it's valid and handling it if needed.
         * @param position The detected position.
         * @param location The Android location the position was detected from.
         */
        void handlePosition(final Position position, final Location location) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Logger.info("POSITIONING-TRACKING", "New position detected");
                    if (!passesChecks(position)) {
                        Logger.info("POSITIONING-TRACKING", "Position check fail, discarding detected position:" + position.toString());

                        // lastRequestTime starts at 0 and holds a SystemClock value. A single
                        // high-accuracy request is made only when the last accepted fix is more
                        // than 240 000 ms newer than the previous request. Example: a request at 1
                        // 000 000 blocks the next until the last fix passes 1 240 000.
                        if (manager.lastPosition != null &&
                            (manager.lastPosition.elapsedRealTime - lastRequestTime) > (4 * 60 * 1000)) {
                            try {
                                Logger.info("POSITIONING-TRACKING", "Requesting location updates with gps provider");
                                // The time is recorded before the request, so a request that is
                                // blocked or throws still starts the four-minute wait.
                                lastRequestTime = SystemClock.elapsedRealtime();
                                manager.locationRequester.requestSingleLocation();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                    enrichPosition(position);
                    // The detection is stamped with the time of handling, not the position's
                    // detectedAt. The time gate in onNewDetection can still drop it.
                    PositionDetector.Detection detection = new PositionDetector.Detection(System.currentTimeMillis(), SystemClock.elapsedRealtime(), WeldaTor.RequestResult.SUCCESS);
                    detection.position = position;
                    detection.androidLocation = location;
                    //Dispatched only if enough time passed since the last detected position
                    manager.onNewDetection(detection, position);
                }
            };
            // Posting keeps all manager state changes on the service handler, the same thread as
            // the receiver callbacks and retries.
            manager.service.getHandler().post(runnable);
        }
    }
}
