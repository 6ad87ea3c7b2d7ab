package com.weldator.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Motion activity: asks Google Play services for activity recognition updates, which reach
 * GUMotionActivityUpdatesReceiver. Each SENSOR update is smoothed by its processor, fused into the
 * FUSED result and, when the most probable activity changes, dispatched by activityDispatcher.
 */
class ManagerMotionActivity {

    private static final String TAG = "MOTION_ACTIVITY";

    /**
     * Milliseconds between activity recognition updates, the same as the location interval.
     */
    private static final long DETECTION_INTERVAL = 30000;
    private static final int PENDING_INTENT_REQUEST_CODE = 582;

    /**
     * Processor settings: the weight of a new update against the history, the history size and the
     * oldest sample (ms) that still counts.
     */
    private static final double UPDATE_WEIGHT = 0.5;
    private static final int HISTORY_SIZE = 20;
    private static final long MAX_OLDNESS = 5 * 60 * 1000L;

    /**
     * No tracking-derived activity is produced, so the tracking input of the fuser is the
     * no-knowledge result and the sensor result gets all the weight.
     */
    private static final double SENSOR_WEIGHT = 1.0;

    /**
     * Where an activity comes from: Google's sensor updates, or their fusion.
     */
    enum ActivitySource {
        SENSOR,
        FUSED
    }

    /**
     * The internal activity types. googleCode is the DetectedActivity code; a child (WALKING,
     * RUNNING) refines its parent (ON_FOOT).
     */
    enum InternalMotionActivity {
        IN_VEHICLE(0, null, WeldaTor.MotionActivity.Type.IN_VEHICLE),
        ON_BICYCLE(1, null, WeldaTor.MotionActivity.Type.ON_BICYCLE),
        ON_FOOT(2, null, WeldaTor.MotionActivity.Type.ON_FOOT),
        STILL(3, null, WeldaTor.MotionActivity.Type.STILL),
        UNKNOWN(4, null, WeldaTor.MotionActivity.Type.UNKNOWN),
        TILTING(5, null, WeldaTor.MotionActivity.Type.TILTING),
        WALKING(7, ON_FOOT, WeldaTor.MotionActivity.Type.WALKING),
        RUNNING(8, ON_FOOT, WeldaTor.MotionActivity.Type.RUNNING);

        final int googleCode;
        final boolean isChild;
        final WeldaTor.MotionActivity.Type publicActivity;
        private final InternalMotionActivity parent;
        /**
         * Null for a type without children.
         */
        InternalMotionActivity[] children;

        static {
            for (InternalMotionActivity type : values()) {
                List<InternalMotionActivity> children = new ArrayList<>();
                for (InternalMotionActivity other : values()) {
                    if (other.parent == type) {
                        children.add(other);
                    }
                }
                type.children = children.isEmpty() ? null : children.toArray(new InternalMotionActivity[0]);
            }
        }

        InternalMotionActivity(int googleCode, InternalMotionActivity parent, WeldaTor.MotionActivity.Type publicActivity) {
            this.googleCode = googleCode;
            this.parent = parent;
            this.isChild = parent != null;
            this.publicActivity = publicActivity;
        }

        InternalMotionActivity getParent() {
            return parent;
        }

        String shortDescription() {
            return name() + "(" + googleCode + ")";
        }

        static InternalMotionActivity[] getNotChild(InternalMotionActivity[] types) {
            List<InternalMotionActivity> notChild = new ArrayList<>();
            for (InternalMotionActivity type : types) {
                if (!type.isChild) {
                    notChild.add(type);
                }
            }
            return notChild.toArray(new InternalMotionActivity[0]);
        }

        /**
         * The types read from a Google result: all of them.
         */
        static InternalMotionActivity[] getInGoogle() {
            return values();
        }

        /**
         * The types whose confidence is computed. UNKNOWN is left out: it is the outcome when no
         * type is confident enough.
         */
        static InternalMotionActivity[] getToBeChecked() {
            List<InternalMotionActivity> toBeChecked = new ArrayList<>();
            for (InternalMotionActivity type : values()) {
                if (type != UNKNOWN) {
                    toBeChecked.add(type);
                }
            }
            return toBeChecked.toArray(new InternalMotionActivity[0]);
        }
    }

    /**
     * Thrown for an update whose timestamp is later than the device clock.
     */
    static class InvalidTimestampException extends Exception {
        InvalidTimestampException(long eventTs, long systemTs) {
            super("Update discarded because its timestamp is in the future: " + eventTs + " > " + systemTs);
        }
    }

    /**
     * Receives a computed result.
     */
    interface ResultReceiver {
        void onResult(GUActivityRecognitionResult result);
    }

    /**
     * Refines a new result against the previous one.
     */
    interface ResultFinalizer {
        void finalizeResult(GUActivityRecognitionResult newResult, GUActivityRecognitionResult oldResult);
    }

    /**
     * In-process listener of activity changes.
     */
    interface InternalActivityListener {
        void onActivityChanged(GUDetectedActivity previousActivity, GUDetectedActivity newActivity);
    }

    /**
     * What the refiner does when the most probable activity is below minConfidence.
     */
    static class MinConfidenceStrategy {
        enum Strategy {
            UNKNOWN,
            REPEAT_PREVIOUS,
            CONFIRM_PREVIOUS
        }

        final double minConfidence;
        final double minConfidenceToConfirm;
        final Strategy strategy;

        MinConfidenceStrategy(double minConfidence, double minConfidenceToConfirm, Strategy strategy) {
            this.minConfidence = minConfidence;
            this.minConfidenceToConfirm = minConfidenceToConfirm;
            this.strategy = strategy;
        }
    }

    /**
     * Stores the host's listener class registrations of one source, one string set per activity
     * type.
     */
    static class RegistrationStore implements CallbackRegistry.CallbackStore<WeldaTor.MotionActivity.Type> {
        private final ActivitySource source;

        RegistrationStore(ActivitySource source) {
            this.source = source;
        }

        private String getKey(WeldaTor.MotionActivity.Type type) {
            return "com.weldator.motion_activity_registrations." + source.name() + "." + type.name();
        }

        @Override
        public Set<String> getCallbackNames(WeldaTor.MotionActivity.Type type) {
            return PreferenceStore.getStringSet(getKey(type));
        }

        @Override
        public boolean addCallbackEvent(String className, WeldaTor.MotionActivity.Type type) {
            return PreferenceStore.addToStringSet(getKey(type), className);
        }

        @Override
        public boolean removeCallbackEvent(String className, WeldaTor.MotionActivity.Type type) {
            return PreferenceStore.removeFromStringSet(getKey(type), className);
        }
    }

    /**
     * The motion activity settings reported in the module configuration.
     */
    static final MotionActivityConfig settings = new MotionActivityConfig();

    static class MotionActivityConfig {
        /**
         * The module's motion activity configuration: the registered host classes per activity.
         * The host registers them on the FUSED source.
         */
        ApiClient.ModuleModel.ConfigurationModel.MotionActivityModel buildMotionActivityModel() {
            RegistrationStore store = new RegistrationStore(ActivitySource.FUSED);
            List<ApiClient.ModuleModel.ConfigurationModel.MotionActivityModel.RegistrationModel> registrations = new ArrayList<>();
            for (WeldaTor.MotionActivity.Type type : WeldaTor.MotionActivity.Type.values()) {
                Set<String> classes = store.getCallbackNames(type);
                if (!classes.isEmpty()) {
                    registrations.add(new ApiClient.ModuleModel.ConfigurationModel.MotionActivityModel.RegistrationModel(type.name(), classes.toArray(new String[0])));
                }
            }
            return new ApiClient.ModuleModel.ConfigurationModel.MotionActivityModel(
                    registrations.toArray(new ApiClient.ModuleModel.ConfigurationModel.MotionActivityModel.RegistrationModel[0]));
        }
    }

    private final WeldaTorService service;
    final MotionActivityCallbackManager activityDispatcher;
    private final Map<ActivitySource, GUActivityRecognitionResult> lastResults = new EnumMap<>(ActivitySource.class);
    private final Map<ActivitySource, MotionActivityProcessor> processors = new EnumMap<>(ActivitySource.class);
    private final ActivityResultFuser fuser;
    private final GUActivityRecognitionResult noKnowledgeResult;

    ManagerMotionActivity(WeldaTorService service) {
        this.service = service;

        Map<ActivitySource, CallbackRegistry.CallbackStore<WeldaTor.MotionActivity.Type>> stores = new EnumMap<>(ActivitySource.class);
        for (ActivitySource source : ActivitySource.values()) {
            stores.put(source, new RegistrationStore(source));
        }
        this.activityDispatcher = new MotionActivityCallbackManager(service.getContext(), stores);

        this.noKnowledgeResult = GUActivityRecognitionResult.getNoKnowledgeResult(InternalMotionActivity.getToBeChecked(),
                SystemClock.elapsedRealtime(), System.currentTimeMillis());
        for (ActivitySource source : ActivitySource.values()) {
            GUActivityRecognitionResult stored = loadLastResult(source);
            lastResults.put(source, stored != null ? stored : noKnowledgeResult);
        }

        MotionResultRefiner refiner = new MotionResultRefiner(
                new MinConfidenceStrategy(0.5, 0.3, MinConfidenceStrategy.Strategy.CONFIRM_PREVIOUS),
                new MotionResultRefiner.PositionProvider() {
                    @Override
                    public Position findPosition(long changeTime) {
                        // The last position accepted by the movement model, if detected by then.
                        Position last = ManagerMotionActivity.this.service.mainModule.positionUpload.getLastPosition();
                        return last != null && last.elapsedRealTime <= changeTime ? last : null;
                    }
                });
        processors.put(ActivitySource.SENSOR, new MotionActivityProcessor(ActivitySource.SENSOR.name(),
                new AreaProfile(0.5, 0.5, 1, 1), refiner, lastResults.get(ActivitySource.SENSOR), HISTORY_SIZE, MAX_OLDNESS));
        this.fuser = new ActivityResultFuser(refiner, SENSOR_WEIGHT, lastResults.get(ActivitySource.FUSED));
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GUMotionActivityUpdatesReceiver.class);
        // Mutable from Android 12, so Play services can add the result to the intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE, intent, flags);
    }

    void start() {
        Logger.info(TAG, "Motion activity manager is STARTING");
        ActivityRecognition.getClient(service.getContext())
                .requestActivityUpdates(DETECTION_INTERVAL, getPendingIntent(service.getContext()));
    }

    void stop() {
        Logger.info(TAG, "Motion activity manager is STOPPING");
        ActivityRecognition.getClient(service.getContext()).removeActivityUpdates(getPendingIntent(service.getContext()));
    }

    /**
     * Called by the receiver; the update is processed on the service handler.
     */
    void onNewActivityUpdate(GUActivityRecognitionResult result, ActivitySource source) {
        service.getHandler().post(new ActivityResultDelivery(this, source, result, false, UPDATE_WEIGHT));
    }

    MotionActivityProcessor getProcessor(ActivitySource source) {
        return processors.get(source);
    }

    /**
     * Stores the result of the source and dispatches a change of its most probable activity. With
     * fuse set, the sensor result is then fused into a FUSED result, which comes back here.
     */
    void onActivityRecognitionResultReceived(GUActivityRecognitionResult result, ActivitySource source, boolean fuse) {
        GUDetectedActivity previous = getLastActivity(source);
        lastResults.put(source, result);
        storeLastResult(source, result);

        GUDetectedActivity current = result.getMostProbable();
        if (previous.type != current.type) {
            Logger.info(TAG, source + " activity changed: " + previous.type + " -> " + current.type);
            activityDispatcher.dispatchActivityChange(source, previous, current);
        }

        if (fuse) {
            fuser.publishFusedResult(lastResults.get(ActivitySource.SENSOR), noKnowledgeResult, new ResultReceiver() {
                @Override
                public void onResult(GUActivityRecognitionResult fusedResult) {
                    onActivityRecognitionResultReceived(fusedResult, ActivitySource.FUSED, false);
                }
            });
        }
    }

    /**
     * The most probable activity of the last result of the source; UNKNOWN before any update.
     */
    GUDetectedActivity getLastActivity(ActivitySource source) {
        return lastResults.get(source).getMostProbable();
    }

    private static String getResultKey(ActivitySource source) {
        return "com.weldator.motion_activity.last_result." + source.name() + ".v1";
    }

    private GUActivityRecognitionResult loadLastResult(ActivitySource source) {
        String json = PreferenceStore.getString(getResultKey(source));
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, GUActivityRecognitionResult.PersistentView.class).toModel();
    }

    private void storeLastResult(ActivitySource source, GUActivityRecognitionResult result) {
        try {
            PreferenceStore.putString(getResultKey(source), new Gson().toJson(GUActivityRecognitionResult.PersistentView.fromModel(result)));
        } catch (Exception e) {
            Logger.error(TAG, "Error storing last " + source + " result, cause: " + e.getClass().getName());
        }
    }
}
