/*
 * Collects tag sets from three engines (home based, visit based and behavioural) and notifies
 * registered listeners whenever one of them recalculates. Each engine listens for position and
 * visit-end broadcasts on LocalBroadcastManager and posts the work onto one background
 * HandlerThread that all engines share. Each engine downloads its tag definitions through
 * ApiClient when the stored copy is missing or older than a day, then evaluates them into Tag
 * objects kept in its own persistent store. A successful download clears that engine's stored
 * tags, so the evaluate-if-missing step that follows in the same posted task rebuilds them;
 * visit-end broadcasts append visit intervals and re-evaluate at once. After each completed
 * evaluation the engine calls back into TagManager, which merges the three stored sets in getTags
 * and hands the result to every listener.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The {@code TagManager} is in charge of instantiating and composing the different tag engines and also to notify
 * listeners about tag recalculation.
 */
class TagManager {

    private static final String TAG = "TAG-MANAGER";

    /**
     * Listeners that receive the merged tag set in onRecalculated; iterated on the tag thread each
     * time an engine finishes an evaluation.
     */
    private final Set<TagListener> listeners;
    /**
     * Handler bound to the looper of the tag thread; it is set inside startHandlerThread and
     * handed to every engine, so all receiver work runs one task at a time on that single thread.
     */
    private Handler handler;

    /**
     * One engine per tag family; each owns its own stores, keys and broadcast receivers, and
     * TagManager only reads their results through getTags.
     */
    private final TagEngine<HomeBasedTag> homeBasedEngine;
    private final TagEngine<VisitBasedTag> visitBasedEngine;
    private final TagEngine<BehaviouralBasedTag> behaviouralEngine;

    /**
     * Represents the currently instantiated engine state.
     */
    private enum EngineState {
        /**
         * STARTED is set at the end of each engine constructor, once its receivers are built;
         * STOPPED is set first in stop, so tasks already posted to the handler return without
         * doing anything.
         */
        STARTED,
        STOPPED,
    }

    /**
     * Builds the background thread first and then the three engines, each wired to report back
     * through onRecalculated.
     */
    TagManager(WeldaTorService service) {
        // Start the HandlerThread for tag calculation
        Context context = service.getContext();
        // Must run before the engines are created, because it is what assigns the handler field
        // that each engine constructor receives.
        startHandlerThread(context);

        // Initialize listeners collection
        listeners = new ArraySet<>();

        // Create HomeBasedEngine
        homeBasedEngine = new HomeBasedEngine(service, handler);
        // The method reference means any engine that finishes an evaluation triggers a full
        // re-merge of all three engines' tags, not just its own.
        homeBasedEngine.setRecalculationListener(this::onRecalculated);

        // Create VisitBasedEngine
        visitBasedEngine = new VisitBasedEngine(service, handler);
        visitBasedEngine.setRecalculationListener(this::onRecalculated);

        // Create BehaviouralEngine
        behaviouralEngine = new BehaviouralEngine(service, handler);
        behaviouralEngine.setRecalculationListener(this::onRecalculated);
    }

    /**
     * Creates a background-priority HandlerThread, registers it with LifecycleBinder against the
     * application context, starts it and binds the handler to its looper.
     */
    private void startHandlerThread(@NonNull Context context) {
        // Initialize the tag thread and register it with the lifecycle binder
        HandlerThread handlerThread = new HandlerThread("Tag-Manager-Thread", Process.THREAD_PRIORITY_BACKGROUND);
        // Registration happens before start; the application context is passed rather than the
        // service context given to the constructor.
        LifecycleBinder.register(context.getApplicationContext(), handlerThread);

        // Start tag thread
        handlerThread.start();

        // getLooper is only called after start, which is when the thread creates its looper.
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Runs on the tag thread, called from an engine's evaluateTags; it re-reads all three engines,
     * so listeners always get the combined set rather than the one engine's delta.
     */
    private void onRecalculated() {
        Logger.debug(TAG, "TAG list recalculated, calling registered listeners");
        // May be null when no engine has a stored tag list yet; listeners must accept that, as the
        // Nullable on TagListener states.
        Set<Tag> tagSet = getTags();
        for (TagListener listener : listeners) {
            listener.onTagsChanged(tagSet);
        }
    }

    /**
     * Stops the engines in a fixed order; each one marks itself STOPPED and unregisters its
     * receivers, but the shared handler thread is not quit here.
     */
    void stop(@NonNull Context context) {
        Logger.debug(TAG, "Stopping TagManager...");
        homeBasedEngine.stop(context);
        visitBasedEngine.stop(context);
        behaviouralEngine.stop(context);
        Logger.debug(TAG, "Stopped TagManager!");
    }

    /**
     * Callback for listeners; the set passed is a freshly built merge from getTags, so a listener
     * holding on to it is not affected by later recalculations.
     */
    interface TagListener {
        void onTagsChanged(@Nullable Set<Tag> tagSet);
    }

    /**
     * This method can be used to remove a previously registered {@link TagListener}.
     *
     * @param listener the {@link TagListener} to be removed.
     */
    void removeListener(TagListener listener) {
        listeners.remove(listener);
    }

    /**
     * This returns the aggregated list of {@link Tag}s. The method returns {@code null} when no engine has a tag
     * list yet.
     *
     * @return the aggregated list of calculated {@link Tag}s.
     */
    @Nullable
    Set<Tag> getTags() {
        // Each engine returns its own copy, or null when it has never stored a list; null and
        // empty are logged separately because they mean different things to the merge below.
        Set<Tag> homeBasedTagSet = homeBasedEngine.getTags();
        if (homeBasedTagSet == null) {
            Logger.debug(TAG, "Home based tag list is null");
        } else {
            Logger.debug(TAG, "Found " + homeBasedTagSet.size() + " home based tags");
        }

        Set<Tag> visitBasedTagSet = visitBasedEngine.getTags();
        if (visitBasedTagSet == null) {
            Logger.debug(TAG, "Visit based tag list is null");
        } else {
            Logger.debug(TAG, "Found " + visitBasedTagSet.size() + " visit based tags");
        }

        Set<Tag> behavioralBasedTagSet = behaviouralEngine.getTags();
        if (behavioralBasedTagSet == null) {
            Logger.debug(TAG, "Behavioral based tag list is null");
        } else {
            Logger.debug(TAG, "Found " + behavioralBasedTagSet.size() + " behavioral based tags");
        }

        // The result stays null only when all three engines return null; if at least one has a
        // list, even an empty one, an empty ArraySet is created and filled.
        Set<Tag> tagSet = null;
        if (homeBasedTagSet != null || visitBasedTagSet != null || behavioralBasedTagSet != null) {
            tagSet = new ArraySet<>();
        }
        // Each addAll is guarded by its own null check, so the merge works with any combination of
        // missing engine lists; for example home null, visit with 2 tags and behavioural empty
        // gives a set of 2.
        if (homeBasedTagSet != null) {
            tagSet.addAll(homeBasedTagSet);
        }
        if (visitBasedTagSet != null) {
            tagSet.addAll(visitBasedTagSet);
        }
        if (behavioralBasedTagSet != null) {
            tagSet.addAll(behavioralBasedTagSet);
        }

        if (tagSet != null) {
            Logger.debug(TAG, "Returning " + tagSet.size() + " tags");
        } else {
            Logger.debug(TAG, "Tags list is null");
        }
        // Returned without further copying; the caller owns this new set.
        return tagSet;
    }

    /**
     * This interface represent a simple class (usually anonymous) that can be used to get notification about tag list
     * update events.
     */
    private interface RecalculationListener {
        /**
         * Implemented by TagManager's onRecalculated through a method reference; an engine calls
         * it only after storing a newly evaluated tag set.
         */
        void onRecalculated();
    }

    /**
     * This is the abstract class that generalize behavior of tag engines.
     *
     * @param <T> The type of entity handled by engine ({@link HomeBasedTag}, {@link VisitBasedTag}, ...)
     */
    private abstract static class TagEngine<T extends TagDefinition> {

        // Reference to WeldaTorService
        final WeldaTorService service;

        // Handler of the tag manager thread
        final Handler handler;

        // Stored list of evaluated tags
        final PersistentObjectMap.PersistentObject<Set<Tag>> tagsStore;

        // Stored tag definitions downloaded from the back end
        final PersistentObjectMap.PersistentObject<Set<T>> definitionsStore;

        // Time in millis of the last definitions download
        final PersistentObjectMap.PersistentObjectWithDefault<Long> lastUpdateStore;

        // Engine state
        EngineState state = EngineState.STOPPED;

        /**
         * Set once by TagManager right after the engine is built; evaluateTags checks it for null
         * before calling, so an engine without a listener still evaluates and stores.
         */
        RecalculationListener recalculationListener;

        /**
         * Called from each subclass constructor through super, before the subclass's own fields
         * are initialised; listKey, definitionStore and lastUpdateKey are invoked from here, so
         * their overrides must not read subclass instance fields.
         */
        TagEngine(WeldaTorService service, @NonNull Handler handler) {
            this.service = service;
            this.handler = handler;
            this.tagsStore = new PersistentObjectMap.PersistentObject<>(new TypeToken<Set<Tag>>() {
            }, listKey());
            this.definitionsStore = definitionStore();
            this.lastUpdateStore = new PersistentObjectMap.PersistentObjectWithDefault<>(new TypeToken<Long>() {
            }, lastUpdateKey(), 0L);
        }

        /**
         * Stops the engine and unregisters its listeners and receivers.
         */
        abstract void stop(@NonNull Context context);

        /**
         * @return the storage key of the tag list
         */
        @NonNull
        abstract String listKey();

        /**
         * @return the storage key of the last definitions download time
         */
        @NonNull
        abstract String lastUpdateKey();

        /**
         * @return the store of the tag definitions
         */
        @NonNull
        abstract PersistentObjectMap.PersistentObject<Set<T>> definitionStore();

        /**
         * Stores the single callback; a later call replaces the previous one.
         */
        void setRecalculationListener(RecalculationListener tagListRecalculatedListener) {
            this.recalculationListener = tagListRecalculatedListener;
        }

        /**
         * Returns the list of {@link Tag}s.
         *
         * @return the list of {@link Tag}s. The method returns {@code null} when the list of {@link Tag}s is not
         * available, either because it has not been downloaded yet or because this operation has not been evaluated
         * yet.
         */
        @Nullable
        synchronized Set<Tag> getTags() {
            // Reads the persisted value; a null value means nothing has been evaluated since the
            // store was last cleared.
            Set<Tag> tagSet = tagsStore.getValue();
            if (tagSet == null) {
                return null;
            }
            // Returns a new ArraySet with the stored elements, so callers that add or remove tags
            // do not change the engine's stored set.
            return new ArraySet<>(tagSet);
        }
    }

    /**
     * This is the {@code HomeBasedEngine} and it is in charge of managing the monitoring of home based tags. A home
     * based tag is based only on characteristic of interest area, without taking into consideration the user behaviour
     * and its movements.
     * <p>
     * On every incoming {@link Position} the {@code HomeBasedEngine} downloads the definitions again when they are
     * expired and evaluates the tag list when it is missing.
     */
    private static class HomeBasedEngine extends TagEngine<HomeBasedTag> {
        private static final String TAG = "TAG-ENGINE-HOME-BASED";

        /**
         * One day; definitions downloaded more recently than this are reused on the next position.
         */
        private static final long EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(1);
        private static final long CENSUS_EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(1);

        /**
         * Both the confirmation and the push position broadcasts trigger the same handling.
         */
        private final IntentFilter positionFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_confirmation");
            addAction("com.weldator.intent.action.position_reception_push");
        }};

        /**
         * Census section read by evaluateTags; its value is only read in this class.
         */
        private final PersistentObjectMap.PersistentObject<HomeBasedTag.CensusSection> censusStore;
        private final PersistentObjectMap.PersistentObjectWithDefault<Long> censusLastUpdateStore;
        private LOIListener loiListener;

        private final BroadcastReceiver positionReceiver;

        private HomeBasedEngine(WeldaTorService service, @NonNull Handler handler) {
            super(service, handler);
            this.censusStore = new PersistentObjectMap.PersistentObject<>(new TypeToken<HomeBasedTag.CensusSection>() {
            }, "com.weldator.tag.census_data.v2");
            this.censusLastUpdateStore = new PersistentObjectMap.PersistentObjectWithDefault<>(new TypeToken<Long>() {
            }, "com.weldator.tag.census_data_last_update.v2", 0L);
            // onReceive only posts a task, so the download and evaluation run on the tag thread
            // rather than on the thread that delivers local broadcasts.
            this.positionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The null and state checks run inside the posted task, so a position received
                    // just before stop is dropped once the task finally executes.
                    handler.post(() -> {
                        if (intent == null) {
                            return;
                        }
                        if (state == EngineState.STOPPED) {
                            return;
                        }
                        synchronized (this) {
                            Logger.debug(TAG, "Received new position.");
                            // Order matters: a successful download clears the stored tags, which
                            // makes evaluateIfMissing rebuild them in the same task against the
                            // new definitions.
                            requestDefinitionsIfExpired();
                            evaluateIfMissing();
                        }
                    });
                }
            };
            // Marked STARTED before registering, so the first broadcast delivered after
            // registration is not discarded by the state check.
            state = EngineState.STARTED;
            LocalBroadcastManager.getInstance(service.getContext()).registerReceiver(positionReceiver, positionFilter);
        }

        /**
         * Downloads the tag definitions when none are stored or the last download is older than
         * {@link #EXPIRY_MILLIS}.
         */
        private void requestDefinitionsIfExpired() {
            // Skips the download only when definitions are stored and at most EXPIRY_MILLIS have
            // passed; the last update defaults to 0, so on first run the elapsed time is huge and
            // a download happens.
            if (definitionsStore.getValue() != null && System.currentTimeMillis() - lastUpdateStore.getValue() <= EXPIRY_MILLIS) {
                Date concurrentExpiryDate = new Date(lastUpdateStore.getValue() + EXPIRY_MILLIS);
                Logger.debug(TAG, "Last tags definition request is NOT expired, it expires on " + SimpleDateFormat.getDateTimeInstance().format(concurrentExpiryDate));
                return;
            }

            Logger.debug(TAG, "Requesting tags definition...");
            // Runs synchronously on the tag thread; the request blocks that thread, and so every
            // engine's queued work, until it returns.
            downloadDefinitions();
        }

        /**
         * This method downloads the list of tag definitions from the back end, stores them and clears the current
         * tag list.
         */
        private void downloadDefinitions() {
            // Requests all definitions of the "homeBased" type from the operations endpoint; this
            // call sends no position.
            ApiClient opsApiProxy = service.services.apiClient;
            ApiClient.ApiResponse<ApiClient.TagListModel> response = opsApiProxy.performRequest(((ApiClient.IOperationsApi) opsApiProxy.getApi(ApiClient.ApiEndpoint.OPERATIONS)).getTagsForType("homeBased"));
            switch (response.status.statusCode) {
                case SUCCESS: {
                    if (response.body == null) {
                        Logger.error(TAG, "Received a null resource during home based tag definition list download");
                        return;
                    }
                    Set<HomeBasedTag> definitionSet = response.body.extractBusinessView(HomeBasedTag.class);
                    Logger.debug(TAG, "Home based tag definition downloaded correctly, size: " + definitionSet.size() + ", elements: " + new Gson().toJson(definitionSet));
                    // The download time, the definitions and the cleared tag list are updated
                    // together only on success with a body; on any other status the old
                    // definitions and tags stay as they were.
                    lastUpdateStore.setValue(System.currentTimeMillis());
                    definitionsStore.setValue(definitionSet);
                    // Clearing makes the next evaluateIfMissing recompute tags from the new
                    // definitions instead of keeping tags built from the old ones.
                    tagsStore.clear();
                    break;
                }
                default: {
                    // Any non-success status is only logged; lastUpdateStore is not touched, so
                    // the next position retries the download.
                    Logger.error(TAG, "Error occurred during home based tag definition list download, error: " + response.status.statusCode.name());
                    break;
                }
            }
        }

        /**
         * Evaluates the tag list when none is stored.
         */
        private void evaluateIfMissing() {
            // Evaluation runs only when the store holds no list; with a list present, new
            // positions change nothing until definitions are downloaded again.
            if (tagsStore.getValue() == null) {
                Logger.debug(TAG, "Tag list is null, need to evaluate tag definition list");
                evaluateTags();
            }
        }

        /**
         * This method evaluates the home based definitions against the stored census section. Matching tags get a
         * fixed validity period and a score of 1.
         */
        private void evaluateTags() {
            // Load census
            HomeBasedTag.CensusSection census = censusStore == null ? null : censusStore.getValue();
            // Without a stored census section nothing is stored and no listener is notified, so
            // the tag list stays missing and evaluation is retried on every position.
            if (census == null) {
                return;
            }

            // Load definitions
            Set<HomeBasedTag> definitionSet = definitionsStore == null ? null : definitionsStore.getValue();
            // With no definitions the stored tag list is cleared, no listener is called and the
            // method returns.
            if (definitionSet == null) {
                if (tagsStore != null) {
                    tagsStore.clear();
                }
                return;
            }

            Logger.debug(TAG, "Evaluating tag definition list...");
            Set<Tag> tagSet = new ArraySet<>();
            for (HomeBasedTag homeBasedTag : definitionSet) {
                // Definitions missing the property, its operator or its census property name are
                // skipped rather than failing the whole evaluation.
                if (homeBasedTag == null ||
                        homeBasedTag.homeBasedProperty == null ||
                        homeBasedTag.homeBasedProperty.comparisonOperator == null ||
                        homeBasedTag.homeBasedProperty.censusProperty == null) {
                    continue;
                }
                // The definition's comparisonValue is the left operand and the census value the
                // right; with operator "lt", comparisonValue 10 and a census value of 20 the tag
                // matches. A census property that is absent reads as 0.
                boolean matched = homeBasedTag.homeBasedProperty.comparisonOperator.compare(
                        homeBasedTag.homeBasedProperty.comparisonValue,
                        census.getValueForProperty(homeBasedTag.homeBasedProperty.censusProperty));
                if (!matched) {
                    continue;
                }
                // Matching home based tags always get the fixed DEFAULT_FROM_DATE to
                // DEFAULT_TO_DATE validity interval and a score of 1.0, since census data carries
                // no time dimension.
                tagSet.add(new Tag(
                        homeBasedTag.id,
                        homeBasedTag.name,
                        homeBasedTag.type,
                        new UtilityRange.Interval(new UtilityRange.Duration(HomeBasedTag.DEFAULT_FROM_DATE), new UtilityRange.Duration(HomeBasedTag.DEFAULT_TO_DATE)),
                        1.0d));
            }
            // The set is stored even when empty, which makes the list non-null so
            // evaluateIfMissing will not run again until the next successful download clears it.
            tagsStore.setValue(tagSet);
            Logger.debug(TAG, "Evaluated home based tag list, size: " + tagSet.size() + ", elements: " + new Gson().toJson(tagSet));

            // Notify recalculation listener
            if (recalculationListener != null) {
                // Called after storing, so TagManager.getTags inside the callback already sees the
                // new list.
                recalculationListener.onRecalculated();
            }
        }

        /**
         * Does nothing when no LOI listener is held; otherwise removes it from the service's LOI
         * manager.
         */
        private void unregisterLoiListener() {
            if (loiListener == null) {
                return;
            }
            service.services.loiManager.removeListener(loiListener);
        }

        /**
         * LocalBroadcastManager.getInstance resolves to the application-wide instance, so the
         * context passed to stop reaches the same manager the receiver was registered with.
         */
        private void unregisterPositionReceiver(Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(positionReceiver);
        }

        /**
         * @return the {@link PersistentObjectMap.PersistentObject} of the {@link HomeBasedTag} definitions.
         */
        @Override
        @NonNull
        PersistentObjectMap.PersistentObject<Set<HomeBasedTag>> definitionStore() {
            // Returns a new store bound to the home based definitions key; called once from the
            // TagEngine constructor.
            return new PersistentObjectMap.PersistentObject<Set<HomeBasedTag>>(new TypeToken<Set<HomeBasedTag>>() {
            }, "com.weldator.tag.home_based_definition_list.v2");
        }

        /**
         * Stops the engine and unregisters its listeners.
         *
         * @param context the {@link Context} used to unregister the reception listener via {@link
         *                LocalBroadcastManager}.
         */
        @Override
        void stop(@NonNull Context context) {
            Logger.debug(TAG, "Stopping HomeBasedTagEngine...");
            // Set before unregistering, so tasks already posted by the receiver see STOPPED and
            // return.
            state = EngineState.STOPPED;
            unregisterLoiListener();
            unregisterPositionReceiver(context);
            Logger.debug(TAG, "Stopped HomeBasedTagEngine!");
        }

        /**
         * Returns the storage key where the list of {@link Tag}s is stored.
         */
        @Override
        @NonNull
        String listKey() {
            // Key under which tagsStore persists this engine's evaluated tags; each engine uses a
            // distinct key so their lists do not overwrite each other.
            return "com.weldator.tag.home_based_list.v2";
        }

        /**
         * Returns the storage key where the time of the last definitions download is stored.
         */
        @Override
        @NonNull
        String lastUpdateKey() {
            // Key under which lastUpdateStore persists the time of the last home based definitions
            // download.
            return "com.weldator.tag.home_based_definition_last_update_position.v2";
        }
    }

    /**
     * This is the {@code VisitBasedTagEngine} and it is in charge of managing the monitoring of visit based tags. A
     * visit based tag is a tag that is based on the user visits.
     * <p>
     * The {@code VisitBasedTagEngine} handles:
     * <ul>
     *     <li>incoming positions: the definitions are downloaded again around the position when they are expired or
     *     the position is far from the last download position</li>
     *     <li>visit ends: the visit is added to the intervals of the matching definitions and the tags are
     *     evaluated</li>
     * </ul>
     */
    private static class VisitBasedEngine extends TagEngine<VisitBasedTag> {
        private static final String TAG = "TAG-ENGINE-VISIT-BASED";

        // Durations
        private static final long EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(1);

        // Visit intervals per tag definition id
        private final PersistentObjectMap<UtilityRange.Intervals> visitIntervalsStore = new PersistentObjectMap<>(new TypeToken<LinkedHashMap<String, UtilityRange.Intervals>>() {
        }, "com.weldator.tag.visit_based_visits_list.v2");

        // Last position where tag definitions have been downloaded
        private final PersistentObjectMap.PersistentObject<Position> lastVisitPositionStore = new PersistentObjectMap.PersistentObject<>(new TypeToken<Position>() {
        }, "com.weldator.tag.visit_based_definition_last_update_position.v2");

        /**
         * Visit-end broadcasts carry the completed visit as a JSON Position in the position extra.
         */
        private final IntentFilter visitEndFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_visit_end");
        }};

        private final BroadcastReceiver visitReceiver;

        private final IntentFilter positionFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_confirmation");
            addAction("com.weldator.intent.action.position_reception_push");
        }};

        private final BroadcastReceiver positionReceiver;

        private VisitBasedEngine(WeldaTorService service, @NonNull Handler handler) {
            super(service, handler);

            // Handles a finished visit: parses the Position, appends it to the matching
            // definitions' intervals and re-evaluates every time, whether or not anything changed.
            this.visitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handler.post(() -> {
                        if (intent == null) {
                            return;
                        }
                        if (state == EngineState.STOPPED) {
                            return;
                        }
                        // A missing extra gives null here; Gson then yields a null Position, which
                        // updateVisitIntervals ignores, though evaluateTags still runs.
                        String positionExtra = intent.getStringExtra("com.weldator.intent.extra.position");
                        Position position;
                        try {
                            // Any parse failure is caught and logged, and the task returns before
                            // touching the stores.
                            position = new Gson().fromJson(positionExtra, Position.class);
                        } catch (Throwable t) {
                            Logger.error(VisitBasedEngine.TAG, "Error occurred during Position deserialization: " + t.getMessage());
                            return;
                        }
                        synchronized (this) {
                            Logger.debug(VisitBasedEngine.TAG, "Received new visit: " + position);
                            // Intervals are updated before evaluation so the new visit counts
                            // toward the score computed right after.
                            updateVisitIntervals(position);
                            evaluateTags();
                        }
                    });
                }
            };
            // Handles plain positions: the position decides whether definitions around it need
            // downloading, then tags are rebuilt only if the list was cleared or never built.
            this.positionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handler.post(() -> {
                        if (intent == null) {
                            return;
                        }
                        if (state == EngineState.STOPPED) {
                            return;
                        }
                        String positionExtra = intent.getStringExtra("com.weldator.intent.extra.position");
                        Position position;
                        try {
                            position = new Gson().fromJson(positionExtra, Position.class);
                        } catch (Throwable t) {
                            Logger.error(TAG, "Error occurred during Position deserialization: " + t.getMessage());
                            return;
                        }
                        synchronized (this) {
                            Logger.debug(TAG, "Received new position: " + position);
                            // onPosition may download and clear tagsStore; evaluateIfMissing then
                            // sees the null list and rebuilds it in the same task.
                            onPosition(position);
                            evaluateIfMissing();
                        }
                    });
                }
            };
            // Marked STARTED before either receiver is registered; both receivers share the same
            // state check.
            state = EngineState.STARTED;
            LocalBroadcastManager.getInstance(service.getContext()).registerReceiver(visitReceiver, visitEndFilter);
            LocalBroadcastManager.getInstance(service.getContext()).registerReceiver(positionReceiver, positionFilter);
        }

        /**
         * True when there is no position to compare or no stored download position, or when
         * Position.distanceTo returns more than 7500.0; for example with nothing stored yet the
         * first position always counts as far.
         */
        private boolean isFarFromLastDefinition(Position position) {
            Position lastVisitPosition = lastVisitPositionStore.getValue();
            return position == null || lastVisitPosition == null || position.distanceTo(lastVisitPosition) > 7500.0;
        }

        private boolean isDefinitionExpired() {
            // Expired when no definitions are stored or more than EXPIRY_MILLIS passed since the
            // stored download time, which defaults to 0.
            return definitionsStore.getValue() == null || System.currentTimeMillis() - lastUpdateStore.getValue() > EXPIRY_MILLIS;
        }

        /**
         * Downloads the tag definitions around the given {@link Position} when it is far from the last download
         * position or the stored definitions are expired.
         */
        private void onPosition(Position position) {
            // Unlike the home based engine this one needs a position, because the request below is
            // made around it.
            if (position == null) {
                Logger.error(TAG, "Position cannot be null, unable to request visit-based tags definition");
                return;
            }

            boolean farFromLastDefinition = isFarFromLastDefinition(position);
            boolean definitionExpired = isDefinitionExpired();
            // Both checks must be false to skip; a position far from the last download triggers a
            // new request even if the definitions are less than a day old.
            if (!farFromLastDefinition && !definitionExpired) {
                Date concurrentExpiryDate = new Date(lastUpdateStore.getValue() + EXPIRY_MILLIS);
                Logger.debug(TAG, "Last tags definition request is NOT expired, it expires on " + SimpleDateFormat.getDateTimeInstance().format(concurrentExpiryDate));
                return;
            }

            Logger.debug(TAG, "Requesting visit-based tags definition...");
            requestDefinitions(position);
        }

        /**
         * This method downloads the list of tag definitions around the given position from the back end, keeps the
         * download dates of already known definitions, stores them and clears the current tag list.
         */
        private void requestDefinitions(Position position) {
            ApiClient opsApiProxy = service.services.apiClient;
            // Requests "visitBased" definitions with the position's lat and lng and the value
            // 10000, so the result depends on where the device was when it was fetched.
            ApiClient.ApiResponse<ApiClient.TagListModel> response = opsApiProxy.performRequest(((ApiClient.IOperationsApi) opsApiProxy.getApi(ApiClient.ApiEndpoint.OPERATIONS)).getTagsForType("visitBased", position.lat, position.lng, 10000L));
            switch (response.status.statusCode) {
                case SUCCESS: {
                    if (response.body == null) {
                        Logger.error(TAG, "Received a null resource during visit based tag definition list download");
                        return;
                    }
                    Set<VisitBasedTag> definitionSet = response.body.extractBusinessView(VisitBasedTag.class);
                    Logger.debug(TAG, "Visit based tags definition downloaded correctly, size: " + definitionSet.size() + ", elements: " + new Gson().toJson(definitionSet));
                    // The download position is saved only on success, which is what
                    // isFarFromLastDefinition measures later positions against.
                    lastVisitPositionStore.setValue(position);
                    lastUpdateStore.setValue(System.currentTimeMillis());
                    // For each new definition with the same id as an old one, a non-zero old
                    // downloadDateSeconds replaces the new value, so the observation window and
                    // validity period keep counting from the earlier date instead of restarting
                    // each refresh.
                    Set<VisitBasedTag> oldDefinitionSet = definitionsStore.getValue();
                    if (oldDefinitionSet != null) {
                        for (VisitBasedTag newValue : definitionSet) {
                            for (VisitBasedTag oldValue : oldDefinitionSet) {
                                if (newValue.id.equals(oldValue.id)) {
                                    if (oldValue.downloadDateSeconds != 0) {
                                        newValue.downloadDateSeconds = oldValue.downloadDateSeconds;
                                    }
                                }
                            }
                        }
                    }
                    // The merged set replaces the stored definitions; stored visit intervals are
                    // kept per id and are not cleared here.
                    definitionsStore.setValue(definitionSet);
                    // Clearing the tags forces evaluateIfMissing, which runs next in the receiver
                    // task, to rebuild them from the new definitions.
                    tagsStore.clear();
                    break;
                }
                default: {
                    Logger.error(TAG, "Error occurred during visit based tag definition list download, error: " + response.status.statusCode.name());
                    break;
                }
            }
        }

        /**
         * Evaluates the tag list when none is stored.
         */
        private void evaluateIfMissing() {
            if (tagsStore.getValue() == null) {
                Logger.debug(TAG, "Tag list is null, need to evaluate tag definition list");
                evaluateTags();
            }
        }

        /**
         * Adds the completed visit to the intervals of every definition it matches and drops the intervals that are
         * out of the observation window of the definition.
         */
        private void updateVisitIntervals(Position completeVisit) {
            // Called with the parsed visit; a null visit or no stored definitions leaves the
            // stores unchanged.
            if (completeVisit == null) {
                return;
            }

            // Load definitions
            Set<VisitBasedTag> definitionSet = definitionsStore == null ? null : definitionsStore.getValue();
            if (definitionSet == null) {
                return;
            }

            // Every definition is processed, even ones the visit does not match, because pruning
            // of old intervals happens here as well.
            for (VisitBasedTag visitBasedTag : definitionSet) {
                // Controls that there is a valid visit definition
                if (visitBasedTag == null ||
                        visitBasedTag.visitSelection == null) {
                    continue;
                }

                // Retrieve visit intervals
                UtilityRange.Intervals visitIntervals = visitIntervalsStore.get(visitBasedTag.id);

                // If visit intervals list is null, instantiate it
                if (visitIntervals == null) {
                    // A fresh empty list is used for ids that have never stored intervals; it is
                    // only persisted if it ends up non-empty.
                    visitIntervals = new UtilityRange.Intervals();
                }

                // The visit is stored as an interval in seconds from detectedAt to confirmedAt;
                // for example detectedAt 1000000 ms and confirmedAt 4000000 ms give the interval
                // 1000 to 4000.
                if (visitBasedTag.visitSelection.checkSpaceAndTimeConditions(completeVisit)) {
                    visitIntervals.append(new UtilityRange.Interval(new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(completeVisit.detectedAt)),
                            new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(completeVisit.confirmedAt))));
                }

                // Discard visits out of observation window
                double currentDate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                double observationWindowSeconds = visitBasedTag.observationWindowSeconds;
                // The window runs from now minus observationWindowSeconds to now, in seconds; with
                // now 10000 and a window of 3600 it is 6400 to 10000, so an interval from 5000 to
                // 6000 has no intersection and is removed.
                UtilityRange.Interval windowInterval = new UtilityRange.Interval(new UtilityRange.Duration(currentDate - observationWindowSeconds), new UtilityRange.Duration(currentDate));
                // Removal goes through the iterator so intervals can be dropped while walking the
                // list.
                Iterator<UtilityRange.Interval> iterator = visitIntervals.getIntervals().iterator();
                while (iterator.hasNext()) {
                    UtilityRange.Interval interval = iterator.next();
                    UtilityRange.Interval intersection = windowInterval.intersectionWith(interval);
                    if (intersection == null) {
                        iterator.remove();
                    }
                }

                // Save updated visit intervals
                if (!visitIntervals.isEmpty() || visitIntervalsStore.get(visitBasedTag.id) != null) {
                    // Saved when there is something to keep, or when an entry already exists so an
                    // emptied list overwrites stale intervals; a definition that never matched
                    // never gets an entry.
                    visitIntervalsStore.put(visitBasedTag.id, visitIntervals);
                }
            }
        }

        /**
         * Uses the same application-wide LocalBroadcastManager that registered the receiver.
         */
        private void unregisterVisitReceiver(@NonNull Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(visitReceiver);
        }

        private void unregisterPositionReceiver(Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(positionReceiver);
        }

        /**
         * @return the {@link PersistentObjectMap.PersistentObject} of the {@link VisitBasedTag} definitions.
         */
        @Override
        @NonNull
        PersistentObjectMap.PersistentObject<Set<VisitBasedTag>> definitionStore() {
            // Returns a new store bound to the visit based definitions key; called once from the
            // TagEngine constructor.
            return new PersistentObjectMap.PersistentObject<Set<VisitBasedTag>>(new TypeToken<Set<VisitBasedTag>>() {
            }, "com.weldator.tag.visit_based_definition_list.v2");
        }

        /**
         * Stops the engine and unregisters its receivers.
         *
         * @param context the {@link Context} used to unregister the reception listeners via {@link
         *                LocalBroadcastManager}.
         */
        @Override
        void stop(@NonNull Context context) {
            Logger.debug(TAG, "Stopping VisitBasedTagEngine...");
            // Set before unregistering so queued tasks from either receiver return without work.
            state = EngineState.STOPPED;
            unregisterVisitReceiver(context);
            unregisterPositionReceiver(context);
            Logger.debug(TAG, "Stopped VisitBasedTagEngine!");
        }

        /**
         * Returns the storage key where the list of {@link Tag}s is stored.
         */
        @Override
        @NonNull
        String listKey() {
            // Key under which this engine's evaluated tags are persisted.
            return "com.weldator.tag.visit_based_list.v2";
        }

        /**
         * Returns the storage key where the time of the last definitions download is stored.
         */
        @Override
        @NonNull
        String lastUpdateKey() {
            // Key under which the time of the last successful visit based download is persisted.
            return "com.weldator.tag.visit_based_definition_last_update_millis.v2";
        }

        /**
         * This method evaluates the visit based definitions against the stored visit intervals. A tag is kept when
         * its score reaches the minimum score of the definition.
         */
        void evaluateTags() {
            // Load definitions
            Set<VisitBasedTag> definitionSet = definitionsStore == null ? null : definitionsStore.getValue();
            if (definitionSet == null) {
                if (tagsStore != null) {
                    tagsStore.clear();
                }
                return;
            }

            Set<Tag> tagSet = new ArraySet<>();
            for (VisitBasedTag visitBasedTag : definitionSet) {
                // Controls that there is a valid score parameters configuration
                if (visitBasedTag.scoreParameters == null) {
                    // Definitions without score parameters cannot be scored and are skipped.
                    continue;
                }

                // Retrieve visit intervals
                UtilityRange.Intervals visitIntervals = visitIntervalsStore.get(visitBasedTag.id);

                // If visit intervals list is null, cannot validate the tag
                if (visitIntervals == null || visitIntervals.isEmpty()) {
                    // A definition needs at least one stored visit interval in its window to be
                    // considered, even when its score would otherwise default to 1.
                    continue;
                }

                // Compute the score (score will be 1 if neither frequency nor share of time is configured)
                double score = visitBasedTag.scoreParameters.computeScore(
                        visitBasedTag.getObservationWindowForScore(),
                        visitIntervals.getDuration().duration,
                        visitIntervals.getIntervals().size()
                );
                // Compare score against minimum score
                if (score >= visitBasedTag.scoreParameters.minScore) {
                    // A definition is kept when its score reaches minScore; for example score 0.67
                    // with minScore 0.5 is kept. The tag records the score and the validity
                    // interval computed from the definition.
                    tagSet.add(new Tag(visitBasedTag.id, visitBasedTag.name, visitBasedTag.type, visitBasedTag.getValidityPeriodInterval(), score));
                }
            }
            // Stored even when empty, which keeps evaluateIfMissing from re-running until the next
            // download clears the list.
            tagsStore.setValue(tagSet);
            Logger.debug(TAG, "Evaluated visit based tag list, size: " + tagSet.size() + ", elements: " + new Gson().toJson(tagSet));

            // Notify recalculation listener
            if (recalculationListener != null) {
                // Notified after the store is written, so the merge in TagManager sees this
                // engine's new list.
                recalculationListener.onRecalculated();
            }
        }
    }

    /**
     * This is the {@code BehaviouralEngine} and it is in charge of managing behavioural based tags, which are tags
     * created considering relations between Locations Of Interests (LOIs) or Visits over Location Of Interests.
     * <p>
     * The {@code BehaviouralEngine} monitors:
     * <ul>
     *     <li>The incoming {@link Position}s, to download the definitions again when they are expired and to evaluate
     *     the tag list when it is missing</li>
     *     <li>The incoming visit end Positions to monitor visits over LOIs</li>
     * </ul>
     */
    private static class BehaviouralEngine extends TagEngine<BehaviouralBasedTag> {
        private static final String TAG = "TAG-ENGINE-BEHAVIORAL-BASED";

        // Durations
        private static final long EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(1);

        // Visit intervals per tag definition id
        private final PersistentObjectMap<UtilityRange.Intervals> visitIntervalsStore = new PersistentObjectMap<>(new TypeToken<LinkedHashMap<String, UtilityRange.Intervals>>() {
        }, "com.weldator.tag.behavioral_based_visits_list.v2");

        private final IntentFilter positionFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_confirmation");
            addAction("com.weldator.intent.action.position_reception_push");
        }};

        private final BroadcastReceiver positionReceiver;

        private final IntentFilter visitEndFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_visit_end");
        }};

        private final BroadcastReceiver visitReceiver;

        private LOIListener loiListener;

        private BehaviouralEngine(WeldaTorService service, @NonNull Handler handler) {
            super(service, handler);

            // Visit-end handling mirrors the visit based engine but only for LOI visit based
            // definitions, and re-evaluates every behavioural definition afterwards.
            visitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handler.post(() -> {
                        if (intent == null) {
                            return;
                        }
                        if (state == EngineState.STOPPED) {
                            return;
                        }
                        // A missing extra gives a null Position, which updateVisitIntervals
                        // ignores before evaluation still runs.
                        String positionExtra = intent.getStringExtra("com.weldator.intent.extra.position");
                        Position position;
                        try {
                            position = new Gson().fromJson(positionExtra, Position.class);
                        } catch (Throwable t) {
                            Logger.error(TAG, "Error occurred during Position deserialization: " + t.getMessage());
                            return;
                        }
                        synchronized (this) {
                            Logger.debug(TAG, "Received new visit: " + position);
                            updateVisitIntervals(position);
                            evaluateTags();
                        }
                    });
                }
            };
            // This receiver never reads the intent, so any matching position broadcast triggers
            // the expiry check and, if needed, an evaluation.
            positionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handler.post(() -> {
                        if (state == EngineState.STOPPED) {
                            return;
                        }
                        synchronized (this) {
                            Logger.debug(TAG, "Received new position");
                            // A successful download clears the tag list, so evaluateIfMissing on
                            // the next line rebuilds it in the same task.
                            requestIfExpired();
                            evaluateIfMissing();
                        }
                    });
                }
            };
            // Marked STARTED before registration so the first broadcasts are not dropped by the
            // state check.
            state = EngineState.STARTED;
            LocalBroadcastManager.getInstance(service.getContext()).registerReceiver(visitReceiver, visitEndFilter);
            LocalBroadcastManager.getInstance(service.getContext()).registerReceiver(positionReceiver, positionFilter);
        }

        /**
         * Adds the completed visit to the intervals of every LOI visit based definition it matches and drops the
         * intervals that are out of the observation window of the definition.
         */
        private void updateVisitIntervals(Position completeVisit) {
            // Same steps as the visit based engine, except the visit selection and observation
            // window come from loiVisitBasedProperty.
            if (completeVisit == null) {
                return;
            }

            // Load definitions
            Set<BehaviouralBasedTag> definitionSet = definitionsStore == null ? null : definitionsStore.getValue();
            if (definitionSet == null) {
                return;
            }

            // Definitions without an LOI visit property, such as distance between LOI ones, are
            // skipped here and keep no visit intervals.
            for (BehaviouralBasedTag behaviouralBasedTag : definitionSet) {
                // Controls that there is a valid visit definition
                if (behaviouralBasedTag == null ||
                        behaviouralBasedTag.loiVisitBasedProperty == null ||
                        behaviouralBasedTag.loiVisitBasedProperty.visitSelection == null) {
                    continue;
                }

                // Retrieve visit intervals
                UtilityRange.Intervals visitIntervals = visitIntervalsStore.get(behaviouralBasedTag.id);

                // If visit intervals list is null, instantiate it
                if (visitIntervals == null) {
                    visitIntervals = new UtilityRange.Intervals();
                }

                // A matching visit is stored as an interval in seconds from detectedAt to
                // confirmedAt.
                if (behaviouralBasedTag.loiVisitBasedProperty.visitSelection.checkSpaceAndTimeConditions(completeVisit)) {
                    visitIntervals.append(new UtilityRange.Interval(new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(completeVisit.detectedAt)),
                            new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(completeVisit.confirmedAt))));
                }

                // Discard visits out of observation window
                double currentDate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                // Intervals with no intersection with the span from now minus this window to now
                // are removed below.
                double observationWindowSeconds = behaviouralBasedTag.loiVisitBasedProperty.observationWindowSeconds;
                UtilityRange.Interval windowInterval = new UtilityRange.Interval(new UtilityRange.Duration(currentDate - observationWindowSeconds), new UtilityRange.Duration(currentDate));
                Iterator<UtilityRange.Interval> iterator = visitIntervals.getIntervals().iterator();
                while (iterator.hasNext()) {
                    UtilityRange.Interval interval = iterator.next();
                    UtilityRange.Interval intersection = windowInterval.intersectionWith(interval);
                    if (intersection == null) {
                        iterator.remove();
                    }
                }

                // Save visit intervals
                if (!visitIntervals.isEmpty() || visitIntervalsStore.get(behaviouralBasedTag.id) != null) {
                    // Written when non-empty or when an entry already exists, so emptied lists
                    // overwrite older stored intervals.
                    visitIntervalsStore.put(behaviouralBasedTag.id, visitIntervals);
                }
            }
        }

        /**
         * Evaluates the tag list when none is stored.
         */
        private void evaluateIfMissing() {
            if (tagsStore.getValue() == null) {
                Logger.debug(TAG, "Tag list is null, need to evaluate tag definition list");
                evaluateTags();
            }
        }

        /**
         * This method evaluates the behavioural definitions. LOI visit based tags are kept when their score reaches
         * the minimum score; distance between LOI based tags are kept with a fixed validity period and a score of 1
         * when the distance between the two LOIs is in the configured range.
         */
        private void evaluateTags() {
            // Load definitions
            Set<BehaviouralBasedTag> definitionSet = definitionsStore == null ? null : definitionsStore.getValue();
            if (definitionSet == null) {
                if (tagsStore != null) {
                    tagsStore.clear();
                }
                return;
            }

            Set<Tag> tagSet = new ArraySet<>();
            for (BehaviouralBasedTag behaviouralBasedTag : definitionSet) {
                if (behaviouralBasedTag == null) {
                    continue;
                }
                // Only the two known type strings produce tags; a definition with any other type
                // falls through the switch and adds nothing.
                switch (behaviouralBasedTag.behaviouralType) {
                    case BehaviouralBasedTag.TYPE_LOI_VISIT_BASED: {
                        // The continue statements inside this switch go on to the next definition
                        // in the for loop.
                        if (behaviouralBasedTag.loiVisitBasedProperty == null ||
                                behaviouralBasedTag.loiVisitBasedProperty.scoreParameters == null) {
                            continue;
                        }

                        // Retrieve visit intervals
                        UtilityRange.Intervals visitIntervals = visitIntervalsStore.get(behaviouralBasedTag.id);

                        // If visit intervals list is null, cannot validate the tag
                        if (visitIntervals == null || visitIntervals.isEmpty()) {
                            continue;
                        }

                        // Compute the score (score will be 1 if neither frequency nor share of time is configured)
                        double score = behaviouralBasedTag.loiVisitBasedProperty.scoreParameters.computeScore(
                                behaviouralBasedTag.getObservationWindowForScore(),
                                visitIntervals.getDuration().duration,
                                visitIntervals.getIntervals().size()
                        );
                        // Compare score against minimum score
                        if (score >= behaviouralBasedTag.loiVisitBasedProperty.scoreParameters.minScore) {
                            tagSet.add(new Tag(
                                    behaviouralBasedTag.id,
                                    behaviouralBasedTag.name,
                                    behaviouralBasedTag.type,
                                    behaviouralBasedTag.getValidityPeriodInterval(),
                                    score)
                            );
                        }
                    }
                    // Ends the LOI visit based case; scoring follows the same minScore rule as the
                    // visit based engine.
                    break;

                    case BehaviouralBasedTag.TYPE_DISTANCE_BETWEEN_LOI_BASED: {
                        // The current LOIs of the two configured types are fetched from the LOI
                        // manager each evaluation, so the result follows LOI changes only when an
                        // evaluation runs.
                        if (behaviouralBasedTag.distanceBetweenLOIProperty == null ||
                                !behaviouralBasedTag.evaluateDistanceBetweenLOI(
                                        service.services.loiManager.getLOI(behaviouralBasedTag.distanceBetweenLOIProperty.fromLOIType),
                                        service.services.loiManager.getLOI(behaviouralBasedTag.distanceBetweenLOIProperty.toLOIType)
                                )) {
                            continue;
                        }
                        // A distance match gets the fixed DEFAULT_FROM_DATE to DEFAULT_TO_DATE
                        // validity interval and a score of 1.0.
                        tagSet.add(new Tag(
                                behaviouralBasedTag.id,
                                behaviouralBasedTag.name,
                                behaviouralBasedTag.type,
                                new UtilityRange.Interval(new UtilityRange.Duration(BehaviouralBasedTag.DEFAULT_FROM_DATE), new UtilityRange.Duration(BehaviouralBasedTag.DEFAULT_TO_DATE)),
                                1.0d)
                        );
                    }
                    break;
                }
            }
            // Stored even when empty, so evaluateIfMissing stays idle until a download clears the
            // list.
            tagsStore.setValue(tagSet);
            Logger.debug(TAG, "Evaluated behavioural based tag list, size: " + tagSet.size() + ", elements: " + new Gson().toJson(tagSet));

            // Notify recalculation listener
            if (recalculationListener != null) {
                recalculationListener.onRecalculated();
            }
        }

        /**
         * Downloads the tag definitions when none are stored or the last download is older than
         * {@link #EXPIRY_MILLIS}.
         */
        private void requestIfExpired() {
            // Same expiry rule as the home based engine: download when no definitions are stored
            // or more than a day has passed since the stored time, which defaults to 0.
            if (definitionsStore.getValue() != null && System.currentTimeMillis() - lastUpdateStore.getValue() <= EXPIRY_MILLIS) {
                Date concurrentExpiryDate = new Date(lastUpdateStore.getValue() + EXPIRY_MILLIS);
                Logger.debug(TAG, "Last tags definition request is NOT expired, it expires on " + SimpleDateFormat.getDateTimeInstance().format(concurrentExpiryDate));
                return;
            }

            Logger.debug(TAG, "Requesting tags definition...");
            downloadDefinitions();
        }

        /**
         * This method downloads the list of tag definitions from the back end, keeps the download dates of already
         * known definitions, stores them and clears the current tag list.
         */
        private void downloadDefinitions() {
            ApiClient opsApiProxy = service.services.apiClient;
            // Both behavioural types are requested in one call, joined as
            // "distanceBetweenLOIBased,LOIVisitBased"; no position is sent.
            ApiClient.ApiResponse<ApiClient.TagListModel> response = opsApiProxy.performRequest(((ApiClient.IOperationsApi) opsApiProxy.getApi(ApiClient.ApiEndpoint.OPERATIONS)).getTagsForType(TextUtils.join(",", new String[]{BehaviouralBasedTag.TYPE_DISTANCE_BETWEEN_LOI_BASED, BehaviouralBasedTag.TYPE_LOI_VISIT_BASED})));
            switch (response.status.statusCode) {
                case SUCCESS: {
                    if (response.body == null) {
                        Logger.error(TAG, "Received a null resource during behavioural based tag definition list download");
                        return;
                    }
                    Set<BehaviouralBasedTag> definitionSet = response.body.extractBusinessView(BehaviouralBasedTag.class);
                    Logger.debug(TAG, "Behavioural based tags definition downloaded correctly, size: " + definitionSet.size() + ", elements: " + new Gson().toJson(definitionSet));
                    // Download time is updated only on success with a non-null body.
                    lastUpdateStore.setValue(System.currentTimeMillis());
                    // Non-zero download dates of definitions already known by id are carried over,
                    // so getObservationWindowForScore and getValidityPeriodInterval keep measuring
                    // from the first download.
                    Set<BehaviouralBasedTag> oldDefinitionSet = definitionsStore.getValue();
                    if (oldDefinitionSet != null) {
                        for (BehaviouralBasedTag newValue : definitionSet) {
                            for (BehaviouralBasedTag oldValue : oldDefinitionSet) {
                                if (newValue.id.equals(oldValue.id)) {
                                    if (oldValue.downloadDateSeconds != 0) {
                                        newValue.downloadDateSeconds = oldValue.downloadDateSeconds;
                                    }
                                }
                            }
                        }
                    }
                    // New definitions replace the old ones and the cleared tag list forces
                    // re-evaluation; stored visit intervals stay keyed by id.
                    definitionsStore.setValue(definitionSet);
                    tagsStore.clear();
                    break;
                }
                default: {
                    Logger.error(TAG, "Error occurred during behavioural based tag definition list download, error: " + response.status.statusCode.name());
                    break;
                }
            }
        }

        /**
         * Removes the LOI listener from the LOI manager only when one is held.
         */
        private void unregisterLoiListener() {
            if (loiListener == null) {
                return;
            }
            service.services.loiManager.removeListener(loiListener);
        }

        private void unregisterPositionReceiver(Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(positionReceiver);
        }

        private void unregisterVisitReceiver(@NonNull Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(visitReceiver);
        }

        /**
         * Stops the engine and unregisters its listeners and receivers.
         *
         * @param context the {@link Context} used to unregister the reception listeners via {@link
         *                LocalBroadcastManager}.
         */
        @Override
        void stop(@NonNull Context context) {
            Logger.debug(TAG, "Stopping BehavioralTagEngine...");
            // Set first so queued tasks from both receivers return without work once stop has been
            // called.
            state = EngineState.STOPPED;
            unregisterLoiListener();
            unregisterVisitReceiver(context);
            unregisterPositionReceiver(context);
            Logger.debug(TAG, "Stopped BehavioralTagEngine!");
        }

        /**
         * @return the {@link PersistentObjectMap.PersistentObject} of the {@link BehaviouralBasedTag} definitions.
         */
        @Override
        @NonNull
        PersistentObjectMap.PersistentObject<Set<BehaviouralBasedTag>> definitionStore() {
            // Returns a new store bound to the behavioural definitions key; called once from the
            // TagEngine constructor.
            return new PersistentObjectMap.PersistentObject<Set<BehaviouralBasedTag>>(new TypeToken<Set<BehaviouralBasedTag>>() {
            }, "com.weldator.tag.behavioral_based_definition_list.v2");
        }

        /**
         * Returns the storage key where the list of {@link Tag}s is stored.
         */
        @Override
        @NonNull
        String listKey() {
            // Key under which this engine's evaluated tags are persisted.
            return "com.weldator.tag.behavioral_based_list.v2";
        }

        /**
         * Returns the storage key where the time of the last definitions download is stored.
         */
        @Override
        @NonNull
        String lastUpdateKey() {
            // Key under which the time of the last behavioural definitions download is persisted.
            return "com.weldator.tag.behavioral_based_definition_list_last_update.v2";
        }
    }

    /**
     * Behavioural definition: behaviouralType selects which of the two optional properties
     * evaluateTags reads.
     */
    static class BehaviouralBasedTag extends TagDefinition {
        /**
         * These strings are both matched in BehaviouralEngine.evaluateTags and sent as the type
         * filter in its download request, so they must match the values the back end returns.
         */
        private static final String TYPE_LOI_VISIT_BASED = "LOIVisitBased";
        private static final String TYPE_DISTANCE_BETWEEN_LOI_BASED = "distanceBetweenLOIBased";

        /**
         * Settings for a behavioural definition scored from visits: the window for pruning and
         * scoring, the visit filter and the score rules.
         */
        static class LOIVisitBasedProperty implements ISerializable {
            double observationWindowSeconds;
            VisitSelection visitSelection;
            ScoreParameters scoreParameters;

            LOIVisitBasedProperty(double observationWindowSeconds, VisitSelection visitSelection, ScoreParameters scoreParameters) {
                this.observationWindowSeconds = observationWindowSeconds;
                this.visitSelection = visitSelection;
                this.scoreParameters = scoreParameters;
            }

            /**
             * Builds a JSON-shaped string of the three members, writing null for absent ones.
             */
            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"observationWindowSeconds\":" + observationWindowSeconds +
                        ",\"visitSelection\":" + (visitSelection == null ? "null" : visitSelection.toString()) +
                        ",\"scoreParameters\":" + (scoreParameters == null ? "null" : scoreParameters.toString()) +
                        "}";
            }
        }

        /**
         * Settings for a behavioural definition that matches when the distance between the
         * primaries of two LOI types falls in distanceRange.
         */
        static class DistanceBetweenLOIProperty implements ISerializable {
            LOITimeFrame.Type fromLOIType;
            LOITimeFrame.Type toLOIType;
            /**
             * May be null, in which case evaluateDistanceBetweenLOI returns false and the
             * definition never produces a tag.
             */
            @Nullable
            UtilityRange.Interval distanceRange;

            DistanceBetweenLOIProperty(LOITimeFrame.Type fromLOIType, LOITimeFrame.Type toLOIType, @Nullable UtilityRange.Interval distanceRange) {
                this.fromLOIType = fromLOIType;
                this.toLOIType = toLOIType;
                this.distanceRange = distanceRange;
            }

            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"fromLOIType\":" + (fromLOIType == null ? "null" : fromLOIType.toString()) +
                        ",\"toLOIType\":" + (toLOIType == null ? "null" : toLOIType.toString()) +
                        ",\"distanceRange\":" + (distanceRange == null ? "null" : distanceRange.toString()) +
                        "}";
            }
        }

        static final double DEFAULT_FROM_DATE = 946681200; // Start of year 2000 in seconds
        static final double DEFAULT_TO_DATE = 32503676400d; // Start of year 3000 in seconds

        /**
         * Compared against TYPE_LOI_VISIT_BASED and TYPE_DISTANCE_BETWEEN_LOI_BASED in the
         * engine's switch.
         */
        String behaviouralType;
        @Nullable
        LOIVisitBasedProperty loiVisitBasedProperty;
        @Nullable
        DistanceBetweenLOIProperty distanceBetweenLOIProperty;

        /**
         * Builds a JSON-shaped string of the definition and whichever property is set.
         */
        @Override
        @NonNull
        public String toString() {
            return "{" +
                    "\"id\":" + (id == null ? "null" : id) +
                    ",\"name\":" + (name == null ? "null" : name) +
                    ",\"type\":" + (type == null ? "null" : type) +
                    ",\"downloadDateMillis\":" + downloadDateSeconds +
                    ",\"behaviouralType\":" + (behaviouralType == null ? "null" : behaviouralType) +
                    ",\"loiVisitBasedProperty\":" + (loiVisitBasedProperty == null ? "null" : loiVisitBasedProperty.toString()) +
                    ",\"loiDistanceBasedProperty\":" + (distanceBetweenLOIProperty == null ? "null" : distanceBetweenLOIProperty.toString()) +
                    "}";
        }

        /**
         * End is now in seconds; start is the later of now minus the observation window and the
         * download date, or the download date alone when there is no LOI visit property. For
         * example now 100000, window 86400 and download 50000 give 50000 to 100000.
         */
        UtilityRange.Interval getValidityPeriodInterval() {
            double startDate = loiVisitBasedProperty == null ? downloadDateSeconds :
                    Math.max(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - loiVisitBasedProperty.observationWindowSeconds, downloadDateSeconds);
            double endDate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            return new UtilityRange.Interval(new UtilityRange.Duration(startDate), new UtilityRange.Duration(endDate));
        }

        /**
         * Score window is the smaller of the configured window and the time since download; with
         * now 100000, download 50000 and window 86400 it is 50000, so a newly downloaded
         * definition is not penalised for visits it could not yet see.
         */
        double getObservationWindowForScore() {
            if (loiVisitBasedProperty != null) {
                return Math.min(loiVisitBasedProperty.observationWindowSeconds, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - downloadDateSeconds);
            }
            return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - downloadDateSeconds;
        }

        /**
         * Returns true only when every property member is set, both LOIs are present with the
         * configured types and primary objects, and the distance between those primaries lies in
         * distanceRange.
         */
        boolean evaluateDistanceBetweenLOI(@Nullable LOILocationOfInterest lastVisitedFromLOI, @Nullable LOILocationOfInterest lastVisitedToLOI) {
            if (distanceBetweenLOIProperty == null ||
                    distanceBetweenLOIProperty.fromLOIType == null ||
                    distanceBetweenLOIProperty.toLOIType == null ||
                    distanceBetweenLOIProperty.distanceRange == null) {
                return false;
            }

            if (lastVisitedFromLOI == null) {
                return false;
            }
            // Types are compared by identity, which holds for LOITimeFrame.Type as an enum.
            if (lastVisitedFromLOI.getType() != distanceBetweenLOIProperty.fromLOIType) {
                return false;
            }
            LOILocationOfInterest.LOILocationOfInterestObject fromObject = lastVisitedFromLOI.getPrimary();
            if (fromObject == null) {
                return false;
            }

            if (lastVisitedToLOI == null) {
                return false;
            }
            if (lastVisitedToLOI.getType() != distanceBetweenLOIProperty.toLOIType) {
                return false;
            }
            LOILocationOfInterest.LOILocationOfInterestObject toObject = lastVisitedToLOI.getPrimary();
            if (toObject == null) {
                return false;
            }

            // Distance is measured between the two primary objects' coordinates using
            // WeldaTor.GeoPoint.distanceTo, and the float result is checked against the range.
            float distance = new WeldaTor.GeoPoint(fromObject.getLat(), fromObject.getLng()).distanceTo(new WeldaTor.GeoPoint(toObject.getLat(), toObject.getLng()));
            return distanceBetweenLOIProperty.distanceRange.doesContainValue(distance);
        }
    }

    /**
     * This is a Visit Based Tag, whose score is computed from the user visits that match its visit selection within
     * the observation window.
     */
    static class VisitBasedTag extends TagDefinition {
        /**
         * Window in seconds used both to prune old visit intervals and, capped by time since
         * download, as the score denominator.
         */
        double observationWindowSeconds;
        VisitSelection visitSelection;
        ScoreParameters scoreParameters;

        /**
         * Builds a JSON-shaped string of the definition fields, writing null for absent members.
         */
        @Override
        @NonNull
        public String toString() {
            return "{" +
                    "\"id\":" + (id == null ? "null" : id) +
                    ",\"name\":" + (name == null ? "null" : name) +
                    ",\"type\":" + (type == null ? "null" : type) +
                    ",\"downloadDateMillis\":" + downloadDateSeconds +
                    ",\"observationWindowSeconds\":" + observationWindowSeconds +
                    ",\"visitSelection\":" + (visitSelection == null ? "null" : visitSelection.toString()) +
                    ",\"scoreParameters\":" + (scoreParameters == null ? "null" : scoreParameters.toString()) +
                    "}";
        }

        /**
         * Start is the later of now minus the window and the download date, end is now, all in
         * seconds; with now 100000, window 3600 and download 0 the interval is 96400 to 100000.
         */
        UtilityRange.Interval getValidityPeriodInterval() {
            double startDate = Math.max(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - observationWindowSeconds, downloadDateSeconds);
            double endDate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            return new UtilityRange.Interval(new UtilityRange.Duration(startDate), new UtilityRange.Duration(endDate));
        }

        /**
         * The smaller of the window and the seconds since download; this is passed to computeScore
         * as the observation window.
         */
        double getObservationWindowForScore() {
            return Math.min(observationWindowSeconds, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - downloadDateSeconds);
        }
    }

    /**
     * This is a Home Based Tag, which is based on the census data of the user home area. This class is used to
     * represent Tags that don't care about user movement.
     */
    static class HomeBasedTag extends TagDefinition {

        private final static double DEFAULT_FROM_DATE = 946681200; // Start of year 2000 in seconds
        private final static double DEFAULT_TO_DATE = 32503676400d; // Start of year 3000 in seconds

        /**
         * Census values for one area, keyed by property name and read by
         * HomeBasedEngine.evaluateTags.
         */
        static class CensusSection implements ISerializable {

            long id;
            Map<String, Double> propertiesMap;

            CensusSection(long id) {
                this.id = id;
                this.propertiesMap = new HashMap<>();
            }

            /**
             * Recreates the map when it is null, as it can be on an instance built without running
             * the constructor, before inserting.
             */
            void addProperty(String propertyName, Double propertyValue) {
                if (propertiesMap == null) {
                    propertiesMap = new HashMap<>();
                }
                propertiesMap.put(propertyName, propertyValue);
            }

            /**
             * Returns 0 for a null name, a null map or an absent property, so comparisons against
             * a missing value behave as comparisons against 0.
             */
            double getValueForProperty(String propertyName) {
                if (propertyName == null) {
                    Logger.error(TAG, "Error occurred, propertyName cannot be null");
                    return 0;
                }

                if (propertiesMap == null) {
                    Logger.error(TAG, "Error occurred, propertiesMap is null");
                    return 0;
                }

                Double value = propertiesMap.get(propertyName);
                return value == null ? 0 : value;
            }

            /**
             * Builds a JSON-shaped string of the id and the properties converted with JSONObject.
             */
            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"id\":" + id +
                        ",\"propertiesMap\":" + (propertiesMap == null ? "null" : new JSONObject(propertiesMap)) +
                        "}";
            }
        }

        /**
         * The census property a home based definition tests, the value to compare with and the
         * operator.
         */
        static class HomeBasedProperty implements ISerializable {
            String censusProperty;
            double comparisonValue;
            ComparisonOperator comparisonOperator;

            /**
             * The operator string is wrapped in ComparisonOperator, whose compare returns false
             * for unknown strings.
             */
            HomeBasedProperty(String censusProperty, double comparisonValue, String comparisonOperator) {
                this.censusProperty = censusProperty;
                this.comparisonValue = comparisonValue;
                this.comparisonOperator = new ComparisonOperator(comparisonOperator);
            }

            /**
             * Builds a JSON-shaped string of the property name, value and operator.
             */
            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"censusProperty\":" + (censusProperty == null ? "null" : censusProperty) +
                        ",\"comparisonValue\":" + comparisonValue +
                        ",\"comparisonOperator\":" + (comparisonOperator == null ? "null" : comparisonOperator.toString()) +
                        "}";
            }
        }

        /**
         * Read by HomeBasedEngine.evaluateTags; a definition with this null is skipped.
         */
        HomeBasedProperty homeBasedProperty;

        /**
         * Builds a JSON-shaped string of the definition fields and its property.
         */
        @Override
        @NonNull
        public String toString() {
            return "{" +
                    "\"id\":" + (id == null ? "null" : id) +
                    ",\"name\":" + (name == null ? "null" : name) +
                    ",\"type\":" + (type == null ? "null" : type) +
                    ",\"downloadDateMillis\":" + downloadDateSeconds +
                    ",\"homeBasedProperty\":" + (homeBasedProperty == null ? "null" : homeBasedProperty.toString()) +
                    "}";
        }
    }

    /**
     * This is a Tag definition object as described in the back end. From this definition a {@link Tag} is created.
     */
    static abstract class TagDefinition implements ISerializable {
        /**
         * Used as the key of the visit interval stores and to match new definitions with old ones
         * after a download.
         */
        String id;
        String name;
        String type;
        /**
         * Seconds; preserved from an earlier download of the same id when non-zero and used as the
         * earliest start for validity and score windows.
         */
        double downloadDateSeconds;

        /**
         * Filter a completed visit must pass to count for a definition; each criterion that is
         * null is treated as satisfied.
         */
        static class VisitSelection implements ISerializable {
            @Nullable
            UtilitySpace.GeoSpace space;
            @Nullable
            UtilityRange.Intervals validityDuration;
            @Nullable
            UtilityRange.ValidityPeriod validityPeriod;
            @Nullable
            UtilityRange.Intervals distanceFromHome;
            @Nullable
            UtilityRange.Intervals distanceFromWork;

            VisitSelection(
                    @Nullable UtilitySpace.GeoSpace space,
                    @Nullable UtilityRange.Intervals validityDuration,
                    @Nullable UtilityRange.ValidityPeriod validityPeriod,
                    @Nullable UtilityRange.Intervals distanceFromHome,
                    @Nullable UtilityRange.Intervals distanceFromWork
            ) {
                this.space = space;
                this.validityDuration = validityDuration;
                this.validityPeriod = validityPeriod;
                this.distanceFromHome = distanceFromHome;
                this.distanceFromWork = distanceFromWork;
            }

            /**
             * Builds a JSON-shaped string of the five criteria, writing null for absent ones.
             */
            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"space\":" + (space == null ? "null" : space.toString()) +
                        ",\"validityDuration\":" + (validityDuration == null ? "null" : validityDuration.toString()) +
                        ",\"validityPeriod\":" + (validityPeriod == null ? "null" : validityPeriod.toString()) +
                        ",\"distanceFromHome\":" + (distanceFromHome == null ? "null" : distanceFromHome.toString()) +
                        ",\"distanceFromWork\":" + (distanceFromWork == null ? "null" : distanceFromWork.toString()) +
                        "}";
            }

            /**
             * Returns true only when every set criterion holds: the distances from home and work
             * fall in their intervals, the coordinate is inside the space, and the visit span in
             * seconds meets both time checks.
             */
            boolean checkSpaceAndTimeConditions(Position completeVisit) {
                boolean distanceFromHomeValid = distanceFromHome == null || distanceFromHome.intervalContaining(completeVisit.distanceFromHome);
                boolean distanceFromWorkValid = distanceFromWork == null || distanceFromWork.intervalContaining(completeVisit.distanceFromWork);
                boolean spaceIntersection = space == null || space.intersectWithCoordinate(completeVisit.lat, completeVisit.lng);
                // The visit span from detectedAt to confirmedAt in seconds must overlap at least
                // one validityDuration interval; an empty intersection fails this check.
                boolean validityIntervalIntersection = validityDuration == null || !validityDuration
                        .intersectionWithInterval(new UtilityRange.Interval(
                                new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(completeVisit.detectedAt)),
                                new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(completeVisit.confirmedAt))))
                        .isEmpty();
                boolean validityPeriodCheck = validityPeriod == null || validityPeriod.checkPeriod(
                        new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(completeVisit.detectedAt)),
                        new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(completeVisit.confirmedAt))
                );
                return distanceFromHomeValid &&
                        distanceFromWorkValid &&
                        spaceIntersection &&
                        validityIntervalIntersection &&
                        validityPeriodCheck;
            }
        }

        /**
         * Rules that turn visit counts and durations into a score between 0 and 1, compared
         * against minScore.
         */
        static class ScoreParameters implements ISerializable {
            static class Functions implements ISerializable {

                /**
                 * Parameters for the piecewise score in ScoreParameter.computeScore; minValue
                 * defaults to 0 when null, and a null maxValue leaves the score at 1 above
                 * maxScoreValue.
                 */
                static class FunctionA implements ISerializable {
                    @Nullable
                    Double minValue;
                    @Nullable
                    Double maxValue;
                    @NonNull
                    Double maxScoreValue;

                    FunctionA(@Nullable Double minValue, @Nullable Double maxValue, @NonNull Double maxScoreValue) {
                        this.minValue = minValue;
                        this.maxValue = maxValue;
                        this.maxScoreValue = maxScoreValue;
                    }

                    @Override
                    @NonNull
                    public String toString() {
                        return "{" +
                                "\"minValue\":" + minValue +
                                ",\"maxValue\":" + maxValue +
                                ",\"maxScoreValue\":" + maxScoreValue +
                                "}";

                    }
                }

                /**
                 * Holds three values that are printed by toString; computeScore returns 0 for the
                 * "functionB" name.
                 */
                static class FunctionB implements ISerializable {
                    double minValue;
                    double maxValue;
                    double maxScoreValue;

                    FunctionB(double minValue, double maxValue, double maxScoreValue) {
                        this.minValue = minValue;
                        this.maxValue = maxValue;
                        this.maxScoreValue = maxScoreValue;
                    }

                    @Override
                    @NonNull
                    public String toString() {
                        return "{" +
                                "\"minValue\":" + minValue +
                                ",\"maxValue\":" + maxValue +
                                ",\"maxScoreValue\":" + maxScoreValue +
                                "}";
                    }
                }
            }

            /**
             * One weighted score component; function names which shape to apply and weight sets
             * its share of the final score.
             */
            static class ScoreParameter implements ISerializable {
                final double weight;
                @Nullable
                final String function;
                @Nullable
                final Functions.FunctionA functionA;
                @Nullable
                final Functions.FunctionB functionB;

                ScoreParameter(double weight, @Nullable String function, @Nullable Functions.FunctionA functionA, @Nullable Functions.FunctionB functionB) {
                    this.weight = weight;
                    this.function = function;
                    this.functionA = functionA;
                    this.functionB = functionB;
                }

                /**
                 * Applies the function named by function to the given ratio: 0 below minValue or
                 * above maxValue, rising linearly from minValue to maxScoreValue, then falling
                 * linearly to maxValue. For example min 0, maxScore 0.5, max 1 gives 0.5 for an
                 * input of 0.25 and 0.5 for 0.75.
                 */
                private double computeScore(double horizontalPercentage) {
                    if (function == null) {
                        return 0;
                    }
                    switch (function) {
                        case "functionA": {
                            if (functionA == null) {
                                return 0;
                            }
                            // A null minValue is treated as 0, so the rising part starts at zero.
                            double minValue = functionA.minValue == null ? 0 : functionA.minValue;
                            if (horizontalPercentage < minValue) {
                                return 0;
                            }
                            if (functionA.maxValue != null && horizontalPercentage > functionA.maxValue) {
                                return 0;
                            }
                            // At maxScoreValue the result is exactly 1; the linear part is (input
                            // − min) / (maxScore − min).
                            if (horizontalPercentage <= functionA.maxScoreValue) {
                                return (horizontalPercentage - minValue) / (functionA.maxScoreValue - minValue);
                            } else {
                                // Falling part: (maxValue − input) / (maxValue − maxScoreValue),
                                // reaching 0 at maxValue.
                                if (functionA.maxValue != null) {
                                    return (functionA.maxValue - horizontalPercentage) / (functionA.maxValue - functionA.maxScoreValue);
                                }
                                // With no upper bound the score stays at its maximum of 1 for any
                                // input above maxScoreValue.
                                return 1;
                            }
                        }
                        case "functionB":
                            return 0;
                    }
                    return 0;
                }

                @Override
                @NonNull
                public String toString() {
                    return "{" +
                            "\"weight\":" + weight +
                            ",\"functionA\":" + (functionA == null ? "null" : functionA.toString()) +
                            ",\"functionB\":" + (functionB == null ? "null" : functionB.toString()) +
                            "}";
                }
            }

            /**
             * Threshold the combined score must reach for the engines to keep a tag.
             */
            double minScore;
            @Nullable
            ScoreParameter frequency;
            @Nullable
            ScoreParameter shareOfTime;

            ScoreParameters(double minScore, @Nullable ScoreParameter frequency, @Nullable ScoreParameter shareOfTime) {
                this.minScore = minScore;
                this.frequency = frequency;
                this.shareOfTime = shareOfTime;
            }

            /**
             * Combines the frequency and share of time components as a weight-normalised average;
             * with neither component present every visit-based definition scores 1.
             */
            private double computeScore(double observationWindowInSeconds, double totalDuration, double visitNumber) {
                if (frequency == null && shareOfTime == null) {
                    return 1;
                }

                double totalWeight = 0;
                double frequencyWeight = 0;
                double shareOfTimeWeight = 0;

                double frequencyScore = 0;
                double shareOfTimeScore = 0;

                if (frequency != null) {
                    // Frequency input is the visit count divided by the window in seconds, times
                    // 24; for example 3 visits in a 86400 second window give 0.000833. The
                    // component score is capped at 1.
                    frequencyScore = frequency.computeScore(visitNumber / observationWindowInSeconds * 24);
                    frequencyScore = Math.min(frequencyScore, 1);
                    frequencyWeight = frequency.weight;
                    totalWeight += frequencyWeight;
                }

                if (shareOfTime != null) {
                    // Share of time input is the summed visit duration divided by the window;
                    // 21600 seconds of visits in a 86400 second window give 0.25.
                    shareOfTimeScore = shareOfTime.computeScore(totalDuration / observationWindowInSeconds);
                    shareOfTimeScore = Math.min(shareOfTimeScore, 1);
                    shareOfTimeWeight = shareOfTime.weight;
                    totalWeight += shareOfTimeWeight;
                }

                // Both components present but with weights summing to 0 give a score of 0 rather
                // than dividing by zero.
                if (totalWeight == 0) {
                    return 0;
                }

                // Weighted average of the two capped scores; frequency 0.5 with weight 2 and share
                // of time 1.0 with weight 1 give (0.5·2 + 1.0·1) / 3 ≈ 0.67.
                return frequencyScore * frequencyWeight / totalWeight + shareOfTimeScore * shareOfTimeWeight / totalWeight;
            }

            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"minScore\":" + minScore +
                        ",\"frequency\":" + (frequency == null ? "null" : frequency.toString()) +
                        ",\"shareOfTime\":" + (shareOfTime == null ? "null" : shareOfTime.toString()) +
                        "}";
            }
        }

        /**
         * Wraps the operator string used by home based definitions.
         */
        static class ComparisonOperator implements ISerializable {
            String comparisonOperator;

            ComparisonOperator(String comparisonOperator) {
                this.comparisonOperator = comparisonOperator;
            }

            @Override
            @NonNull
            public String toString() {
                return comparisonOperator == null ? "null" : comparisonOperator;
            }

            /**
             * Evaluates comparisonValue OP sectionValue for "eq", "neq", "lte", "lt", "gte" and
             * "gt"; any other string, or null, yields false, so a definition with an unknown
             * operator never matches.
             */
            boolean compare(double comparisonValue, double sectionValue) {
                if (comparisonOperator == null) {
                    return false;
                }
                switch (comparisonOperator) {
                    case "eq":
                        return comparisonValue == sectionValue;
                    case "neq":
                        return comparisonValue != sectionValue;
                    case "lte":
                        return comparisonValue <= sectionValue;
                    case "lt":
                        return comparisonValue < sectionValue;
                    case "gte":
                        return comparisonValue >= sectionValue;
                    case "gt":
                        return comparisonValue > sectionValue;
                }
                return false;
            }
        }

    }

    /**
     * This represents the tag that is obtained after having processed a tag definition. This means that a tag can be
     * rejected during the processing due to not valid conditions, while definitions are downloaded without considering
     * the device conditions.
     */
    static class Tag implements ISerializable {
        /**
         * Copied from the definition that produced this tag, so tags from different engines keep
         * the definition's id, name and type.
         */
        String id;
        String name;
        String type;
        UtilityRange.Interval validityPeriod;
        double score;

        /**
         * Built by the engines' evaluateTags; validityPeriod is either a fixed wide interval or
         * one computed from the observation window, and score is 1.0 for home and distance based
         * tags.
         */
        Tag(String id, String name, String type, UtilityRange.Interval validityPeriod, double score) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.validityPeriod = validityPeriod;
            this.score = score;
        }

        @Override
        @NonNull
        public String toString() {
            return "{" +
                    "\"id\":" + (id == null ? "null" : id) +
                    ",\"name\":" + (name == null ? "null" : name) +
                    ",\"type\":" + (type == null ? "null" : type) +
                    ",\"validityPeriod\":" + (validityPeriod == null ? "null" : validityPeriod.toString()) +
                    ",\"score\":" + (score) +
                    "}";
        }
    }
}
