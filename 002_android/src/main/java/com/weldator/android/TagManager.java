/*
 * Builds the set of tags that applies to the device from three engines, each combining tag
 * definitions fetched from the operations API with locally observed data: a census section near
 * the identified home, recorded visits, or the distance between identified locations. Position
 * broadcasts, visit-end broadcasts and identified-location changes are posted onto one background
 * HandlerThread. There an engine refreshes stale definitions, records visits into per-tag
 * intervals and rebuilds its result list when it is missing or new data arrives. Definitions,
 * update times, intervals and results sit in stores under fixed keys per engine. After each
 * rebuild the union of the three lists goes to every registered TagListListener.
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
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Owns the background thread and the three engines. Engines only react to broadcasts after start,
 * and stopEngines undoes that registration.
 */
class TagManager {

    private static final String TAG = "TAG-MANAGER";

    /**
     * Assigned once in startThread and passed to every engine, so all work posted by receivers and
     * identified-location callbacks runs one task at a time on the same thread, in posting order.
     */
    private Handler handler;
    /**
     * Copy-on-write, so a listener added or removed while notifyListeners is iterating does not
     * disturb that iteration; the change is seen from the next notification.
     */
    private final Set<TagListListener> listeners;

    private final TagEngine<HomeBasedTag> homeEngine;
    private final TagEngine<VisitBasedTag> visitEngine;
    private final TagEngine<BehaviouralBasedTag> behaviouralEngine;

    /**
     * startThread has to run before the engines are built, because each engine stores the handler
     * it is given; built first, they would hold a null handler and fail on their first post.
     */
    TagManager(WeldaTorService service) {
        startThread(service.getContext());

        listeners = new CopyOnWriteArraySet<>();

        // Create home-based tag engine
        homeEngine = new HomeBasedTagEngine(service, handler);
        homeEngine.setListener(this::notifyListeners);

        // Create visit-based tag engine
        visitEngine = new VisitBasedTagEngine(service, handler);
        visitEngine.setListener(this::notifyListeners);

        // Create behaviour-based tag engine
        behaviouralEngine = new BehaviouralTagEngine(service, handler);
        behaviouralEngine.setListener(this::notifyListeners);
    }

    /**
     * The thread runs at background priority and is never quit here, so it stays alive for the
     * life of this object.
     */
    private void startThread(@NonNull Context context) {
        HandlerThread handlerThread = new HandlerThread("Tag-Manager-Thread", Process.THREAD_PRIORITY_BACKGROUND);
        // Installed before start so it is already in place when the first posted task runs on the
        // thread.
        CrashHandler.install(context.getApplicationContext(), handlerThread);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Reached through each engine's listener after it rebuilds its list, which happens inside
     * tasks on the handler thread. Every listener gets the same freshly built set, which may be
     * null when no engine has a stored list.
     */
    private void notifyListeners() {
        Logger.debug(TAG, "TAG list recalculated, calling registered listeners");

        Set<Tag> tags = getTags();
        for (TagListListener listener : listeners) {
            listener.onTagsChanged(tags);
        }
    }

    /**
     * Each engine registers its receivers (and LOI listener) and marks itself STARTED, so the
     * position and visit broadcasts reach it from now on.
     */
    void start(@NonNull Context context) {
        Logger.debug(TAG, "Starting TagManager...");
        homeEngine.start(context);
        visitEngine.start(context);
        behaviouralEngine.start(context);
        Logger.debug(TAG, "Started TagManager!");
    }

    /**
     * Each engine returns early when already stopped, so calling this twice, or before start, only
     * logs.
     */
    void stopEngines(@NonNull Context context) {
        Logger.debug(TAG, "Stopping TagManager...");
        homeEngine.stop(context);
        visitEngine.stop(context);
        behaviouralEngine.stop(context);
        Logger.debug(TAG, "Stopped TagManager!");
    }

    /**
     * A set, so registering the same listener twice still gives one callback per change.
     */
    void addListener(TagListListener tagListListener) {
        listeners.add(tagListListener);
    }

    void removeListener(TagListListener tagListListener) {
        listeners.remove(tagListListener);
    }

    /**
     * Each engine returns its own copy, so the union can be built without touching the stored
     * lists. The result is null only when all three engines return null; if any returns a list,
     * even an empty one, an empty or filled set comes back. Tag does not override equals, so the
     * ArraySet keeps two Tag objects with the same id as separate entries.
     */
    @Nullable
    Set<Tag> getTags() {
        final Set<Tag> homeBasedList = homeEngine.getTags();
        if (homeBasedList == null)
            Logger.debug(TAG, "Home based tag list is null");
        else
            Logger.debug(TAG, "Found " + homeBasedList.size() + " home based tags");

        final Set<Tag> visitBasedList = visitEngine.getTags();
        if (visitBasedList == null)
            Logger.debug(TAG, "Visit based tag list is null");
        else
            Logger.debug(TAG, "Found " + visitBasedList.size() + " visit based tags");

        final Set<Tag> behaviouralBasedList = behaviouralEngine.getTags();
        if (behaviouralBasedList == null)
            Logger.debug(TAG, "Behavioral based tag list is null");
        else
            Logger.debug(TAG, "Found " + behaviouralBasedList.size() + " behavioral based tags");

        // Created only when at least one list exists; the null checks below guarantee addAll is
        // never reached while finalList is null.
        final Set<Tag> finalList = homeBasedList != null || visitBasedList != null || behaviouralBasedList != null
                ? new ArraySet<>()
                : null;

        if (homeBasedList != null) {
            finalList.addAll(homeBasedList);
        }
        if (visitBasedList != null) {
            finalList.addAll(visitBasedList);
        }
        if (behaviouralBasedList != null) {
            finalList.addAll(behaviouralBasedList);
        }

        if (finalList != null)
            Logger.debug(TAG, "Returning " + finalList.size() + " tags");
        else
            Logger.debug(TAG, "Tags list is null");

        return finalList;
    }

    // -- TagEngines
    private enum EngineState {
        /**
         * Every engine starts as STOPPED. Receiver and identified-location tasks check the state
         * when they run on the handler thread, so tasks posted before stop are dropped.
         */
        STARTED, STOPPED
    }

    /**
     * Shared base for the three engines. It holds three stores built from keys the subclass
     * supplies, plus the listener and the running state. A subclass decides when to download
     * definitions and when to rebuild tagsStore.
     */
    private abstract static class TagEngine<T extends TagDefinition> {

        final WeldaTorService service;
        final Handler handler;

        /**
         * The evaluated result list. Null means it needs to be rebuilt; downloads and census
         * updates clear it so the next refresh step evaluates again.
         */
        final PersistentObjectsHandler.PersistentObjectHandler<Set<Tag>> tagsStore;

        /**
         * Built by the subclass in definitionsStoreFactory so its element type and key match the
         * engine.
         */
        final PersistentObjectsHandler.PersistentObjectHandler<Set<T>> definitionsStore;

        /**
         * Defaults to 0, so before any successful download the elapsed time since the last update
         * is the whole current clock value, which always exceeds a one-day interval and forces a
         * request.
         */
        final PersistentObjectsHandler.DefaultPersistentObjectHandler<Long> lastUpdateStore;

        /**
         * Set once by TagManager right after construction; every engine checks it for null before
         * calling.
         */
        TagListRecalculatedListener listener;

        EngineState state = EngineState.STOPPED;

        /**
         * listKey, definitionsStoreFactory and lastUpdateKey are called here, before the
         * subclass's own fields are initialised, so their overrides must only return constants or
         * new objects and never read subclass fields.
         */
        TagEngine(WeldaTorService service, @NonNull Handler handler) {
            this.service = service;
            this.handler = handler;

            tagsStore = new PersistentObjectsHandler.PersistentObjectHandler<>(new TypeToken<Set<Tag>>() {
            }, listKey());

            definitionsStore = definitionsStoreFactory();
            lastUpdateStore = new PersistentObjectsHandler.DefaultPersistentObjectHandler<>(new TypeToken<Long>() {
            }, lastUpdateKey(), 0L);
        }

        /**
         * Synchronized on the engine and returns a new ArraySet, so callers on other threads can
         * iterate or change the result without affecting the stored list. Null passes through when
         * nothing is stored.
         */
        @Nullable
        synchronized Set<Tag> getTags() {
            Set<Tag> list = tagsStore.get();
            return list != null ? new ArraySet<>(list)
                    : null;
        }

        /*
         * GENERIC TAG ENGINE METHODS
         * */

        @NonNull
        abstract String listKey();

        @NonNull
        abstract String lastUpdateKey();

        @NonNull
        abstract PersistentObjectsHandler.PersistentObjectHandler<Set<T>> definitionsStoreFactory();

        /**
         * Not synchronized; TagManager calls it only from its constructor, before start registers
         * any receiver.
         */
        void setListener(TagListRecalculatedListener listener) {
            this.listener = listener;
        }

        /**
         * From API 33, registerReceiver needs an exported flag. RECEIVER_NOT_EXPORTED limits
         * delivery to broadcasts from this app, which is where the position broadcasts come from;
         * before API 33 ContextCompat does it with a permission that only this app holds.
         */
        static void registerReceiver(@NonNull Context context, BroadcastReceiver receiver, IntentFilter filter) {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        /**
         * Implementations register their receivers and listeners and then set state to STARTED;
         * stop reverses this and skips everything when already stopped.
         */
        abstract void start(@NonNull Context context);

        abstract void stop(@NonNull Context context);
    }

    /**
     * Tags whose definitions compare one value from the census section around the identified home.
     * Definitions refresh at most once a day on a position broadcast; the section refreshes daily
     * or when a new home is identified.
     */
    private static class HomeBasedTagEngine extends TagEngine<HomeBasedTag> {

        private static final String TAG = "TAG-ENGINE-HOME-BASED";

        /**
         * Both one day. The first bounds how often definitions are requested, the second how often
         * the census section is requested.
         */
        private final static long refreshIntervalMillis = TimeUnit.DAYS.toMillis(1);
        private final static long expiryMillis = TimeUnit.DAYS.toMillis(1);

        /**
         * Kept so stop can remove it. Created anew on each start.
         */
        private LOIManager.PrimaryClusterListener loiListener;

        /**
         * One census section at a time. It is replaced by each successful download, and the time
         * of that download goes to censusUpdateStore, which defaults to 0 so the first check
         * always requests.
         */
        private final PersistentObjectsHandler.PersistentObjectHandler<HomeBasedTag.CensusSection> censusStore;
        private final PersistentObjectsHandler.DefaultPersistentObjectHandler<Long> censusUpdateStore;

        /**
         * Double-brace initialisation, an anonymous IntentFilter subclass whose initializer adds
         * both position actions, so one receiver handles either broadcast.
         */
        private final IntentFilter positionFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_confirmation");
            addAction("com.weldator.intent.action.position_reception_push");
        }};

        /**
         * onReceive does nothing but post, because the steps below wait for network responses and
         * must run on the handler thread rather than the thread that delivers the broadcast.
         */
        private final BroadcastReceiver positionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(() -> {
                    if (intent == null)
                        return;

                    // Checked inside the posted task rather than in onReceive, so a broadcast
                    // received just before stop is dropped when its task runs.
                    if (state == EngineState.STOPPED)
                        return;

                    synchronized (this) {
                        Logger.debug(TAG, "Received new position.");

                        /* IMPORTANT: order of these instructions matter! */
                        requestIfExpired();
                        requestCensusIfExpired();
                        // This runs after the request steps. A successful download clears
                        // tagsStore, so this call then evaluates the new definitions in the same
                        // pass. In the reverse order, the stale definitions would be evaluated and
                        // then cleared, leaving no list until the next position.
                        refreshIfMissing();
                    }
                });
            }
        };

        /**
         * The census stores use their own keys, separate from the three base stores.
         */
        private HomeBasedTagEngine(WeldaTorService service, @NonNull Handler handler) {
            super(service, handler);

            censusStore = new PersistentObjectsHandler.PersistentObjectHandler<>(new TypeToken<HomeBasedTag.CensusSection>() {
            }, "com.weldator.tag.census_data.v2");

            censusUpdateStore = new PersistentObjectsHandler.DefaultPersistentObjectHandler<>(
                    new TypeToken<Long>() {
                    }, "com.weldator.tag.census_data_last_update.v2", 0L
            );
        }

        /**
         * A download happens when no definitions are stored or more than a day has passed.
         * Example: last update at 10:00, position at 09:00 the next day gives 23 hours, so nothing
         * is requested; a position at 11:00 that day gives 25 hours and a request.
         */
        private void requestIfExpired() {
            Set<HomeBasedTag> homeBasedTagList = definitionsStore.get();
            if (homeBasedTagList != null && (System.currentTimeMillis() - lastUpdateStore.get() <= refreshIntervalMillis)) {
                Date expiryDate = new Date(lastUpdateStore.get() + refreshIntervalMillis);
                Logger.debug(TAG, "Last tags definition request is NOT expired, it expires on " + DateFormat.getDateTimeInstance().format(expiryDate));
                return;
            }

            Logger.debug(TAG, "Requesting tags definition...");

            downloadTags();
        }

        /**
         * On success with a body the update time and list are stored and tagsStore is cleared. A
         * failed status or null body leaves all three stores as they were, so the old definitions
         * stay in use and the next position tries again.
         */
        private void downloadTags() {
            // performRequest hands back the response itself, so the handler thread waits here until
            // the call completes.
            final ApiClient.ApiResponse<ApiClient.TagListModel> result = service.mainModule.apiClient
                    .performRequest(((ApiClient.IOperationsApi) service.mainModule.apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS))
                            .getTagsForType("homeBased"));

            switch (result.status.statusCode) {
                case SUCCESS:
                    if (result.body != null) {
                        Set<HomeBasedTag> list = result.body.extractBusinessView(HomeBasedTag.class);
                        Logger.debug(TAG, "Home based tag definition downloaded correctly, size: " + list.size() + ", elements: " + new Gson().toJson(list));

                        // Written only inside the success branch, so a failed request does not
                        // postpone the next attempt by a day.
                        lastUpdateStore.set(System.currentTimeMillis());
                        definitionsStore.set(list);

                        tagsStore.clear();
                    } else {
                        Logger.error(TAG, "Received a null resource during home based tag definition list download");
                    }
                    break;

                default:
                    Logger.error(TAG, "Error occurred during home based tag definition list download, error: " + result.status.statusCode.name());
                    break;
            }
        }

        /**
         * The census section is the one around the identified home. It is fetched when none is
         * stored or the stored one is more than a day old; without a home nothing is fetched.
         */
        private void requestCensusIfExpired() {
            // Same rule as requestIfExpired, but with censusUpdateStore and expiryMillis.
            if (censusStore.get() != null && System.currentTimeMillis() - censusUpdateStore.get() <= expiryMillis)
                return;

            downloadCensus(service.mainModule.loiManager.getIdentifiedLOI(LOITimeFrame.Type.HOME));
        }

        /**
         * Fetches nothing unless the location is a HOME with a primary point; the coordinates of
         * that point select the section.
         */
        private void downloadCensus(@Nullable LOILocationOfInterest home) {
            if (home == null || home.getType() != LOITimeFrame.Type.HOME || home.getPrimary() == null)
                return;

            Logger.debug(TAG, "Requesting census section...");
            final ApiClient.ApiResponse<ApiClient.CensusSectionListModel> result = service.mainModule.apiClient
                    .performRequest(((ApiClient.IOperationsApi) service.mainModule.apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS))
                            .getCensusData(home.getPrimary().getLat(), home.getPrimary().getLng()));

            switch (result.status.statusCode) {
                case SUCCESS:
                    // Only the first returned section is used; an empty or missing list is logged
                    // and leaves the stored section unchanged.
                    if (result.body != null && result.body.items != null && !result.body.items.isEmpty()) {
                        HomeBasedTag.CensusSection section = result.body.items.get(0).extractBusinessView();
                        Logger.debug(TAG, "Census section downloaded correctly: " + section);

                        censusStore.set(section);
                        censusUpdateStore.set(System.currentTimeMillis());

                        // Clearing makes refreshIfMissing evaluate the definitions against the
                        // new section.
                        tagsStore.clear();
                    } else {
                        Logger.error(TAG, "Received no census section during census section download");
                    }
                    break;

                default:
                    Logger.error(TAG, "Error occurred during census section download, error: " + result.status.statusCode.name());
                    break;
            }
        }

        /**
         * Rebuilds only when the stored list is null, that is, never built or cleared by a
         * download. Otherwise the stored list is kept as it is.
         */
        private void refreshIfMissing() {
            if (tagsStore.get() == null) {
                Logger.debug(TAG, "Tag list is null, need to evaluate tag definition list");
                evaluateTags();
            }
        }

        /**
         * Without a census section it returns before storing anything, so tagsStore stays null and
         * the next position or identified home tries again. Without definitions the stored list is
         * cleared. Otherwise each complete definition is tested against the section, and the
         * matches replace the stored list.
         */
        private void evaluateTags() {
            final HomeBasedTag.CensusSection section = censusStore != null ? censusStore.get() : null;
            if (section == null) {
                return;
            }

            final Set<HomeBasedTag> tagDefinitions = definitionsStore != null ? definitionsStore.get() : null;
            if (tagDefinitions == null) {
                if (tagsStore != null) {
                    tagsStore.clear();
                }
                return;
            } else {
                Logger.debug(TAG, "Evaluating tag definition list...");
            }

            final Set<Tag> newTagList = new ArraySet<>();
            for (HomeBasedTag homeBasedTag : tagDefinitions) {
                if (homeBasedTag == null)
                    continue;
                if (homeBasedTag.homeBasedProperty == null)
                    continue;

                final TagDefinition.ComparisonOperator comparisonOperator = homeBasedTag.homeBasedProperty.comparisonOperator;
                if (comparisonOperator == null) {
                    continue;
                }

                final String censusProperty = homeBasedTag.homeBasedProperty.censusProperty;
                if (censusProperty == null) {
                    continue;
                }

                // A property missing from the section reads as 0, because getValueForProperty
                // returns 0 for unknown names.
                double comparisonValue = homeBasedTag.homeBasedProperty.comparisonValue;
                double censusValue = section.getValueForProperty(censusProperty);

                // The definition's value is the left operand. Example: comparisonValue 50, census
                // value 30 and "gt" give 50 > 30, so the tag applies; with "lt" it would not. A
                // missing property gives 30 replaced by 0.
                boolean isValid = comparisonOperator.compare(comparisonValue, censusValue);
                if (isValid) {
                    // Home-based tags always get score 1 and the fixed default range, not a range
                    // derived from visits.
                    Tag tag = new Tag(homeBasedTag.id, homeBasedTag.name, homeBasedTag.type,
                            new UtilityRange.Interval(new UtilityRange.Duration(HomeBasedTag.DEFAULT_FROM_DATE),
                                    new UtilityRange.Duration(HomeBasedTag.DEFAULT_TO_DATE)), 1D);

                    newTagList.add(tag);
                }
            }

            // Stored even when empty, so an empty list counts as evaluated and refreshIfMissing
            // will not evaluate again until something clears it.
            tagsStore.set(newTagList);
            Logger.debug(TAG, "Evaluated home based tag list, size: " + newTagList.size() + ", elements: " + new Gson().toJson(newTagList));

            if (listener != null)
                listener.onTagListRecalculated();
        }

        /**
         * Guards the case where start never ran.
         */
        private void removeLoiListener() {
            if (loiListener == null)
                return;

            service.mainModule.loiManager.removeListener(loiListener);
        }

        private void unregisterPositionReceiver(Context context) {
            context.unregisterReceiver(positionReceiver);
        }

        @Override
        @NonNull
        PersistentObjectsHandler.PersistentObjectHandler<Set<HomeBasedTag>> definitionsStoreFactory() {
            return new PersistentObjectsHandler.PersistentObjectHandler<>(new TypeToken<Set<HomeBasedTag>>() {
            }, "com.weldator.tag.home_based_definition_list.v2");
        }

        @Override
        @NonNull
        String listKey() {
            return "com.weldator.tag.home_based_list.v2";
        }

        @Override
        @NonNull
        String lastUpdateKey() {
            return "com.weldator.tag.home_based_definition_last_update_position.v2";
        }

        /**
         * Receivers and the identified-location listener are registered before state becomes
         * STARTED. Their work is posted to the handler, so a callback that arrives early finds
         * STOPPED and is dropped.
         */
        @Override
        void start(@NonNull Context context) {
            Logger.debug(TAG, "Starting HomeBasedTagEngine...");

            // A new home means a new census section.
            loiListener = identifiedLOI -> handler.post(() -> {
                if (state == EngineState.STOPPED)
                    return;

                downloadCensus(identifiedLOI);
                refreshIfMissing();
            });
            service.mainModule.loiManager.addListener(loiListener);
            registerReceiver(context, positionReceiver, positionFilter);

            state = EngineState.STARTED;

            Logger.debug(TAG, "Started HomeBasedTagEngine!");
        }

        /**
         * Calling stop before start or twice does nothing beyond the log.
         */
        @Override
        void stop(@NonNull Context context) {
            Logger.debug(TAG, "Stopping HomeBasedTagEngine...");

            // An engine that never started has no receiver to unregister.
            if (state == EngineState.STOPPED)
                return;

            // Set before unregistering, so tasks already queued on the handler return at their
            // state check.
            state = EngineState.STOPPED;

            removeLoiListener();
            unregisterPositionReceiver(context);

            Logger.debug(TAG, "Stopped HomeBasedTagEngine!");
        }
    }

    /**
     * Tags scored from recorded visits near the device. Definitions are fetched for the current
     * position and fetched again after a day or after a large move. Each visit-end broadcast
     * records matching visits per tag and re-scores every tag.
     */
    private static class VisitBasedTagEngine extends TagEngine<VisitBasedTag> {

        private static final String TAG = "TAG-ENGINE-VISIT-BASED";

        /**
         * One day; compared with the time of the last successful download.
         */
        private final static long refreshIntervalMillis = TimeUnit.DAYS.toMillis(1);

        private final IntentFilter visitFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_visit_end");
        }};

        /**
         * A visit-end broadcast carries the visit as JSON. It is recorded and then scored at once,
         * rather than waiting for tagsStore to be cleared.
         */
        private final BroadcastReceiver visitReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(() -> {
                    if (intent == null)
                        return;

                    if (state == EngineState.STOPPED)
                        return;

                    // A missing extra gives a null string, which Gson turns into a null position;
                    // recordVisit then returns without recording, and evaluation still runs.
                    final String positionJSON = intent.getStringExtra("com.weldator.intent.extra.position");

                    final Position position;
                    try {
                        // Catches any Throwable so malformed JSON only logs and drops this one
                        // broadcast instead of failing the handler task.
                        position = new Gson().fromJson(positionJSON, Position.class);
                    } catch (Throwable t) {
                        Logger.error(TAG, "Error occurred during Position deserialization: " + t.getMessage());
                        return;
                    }

                    synchronized (this) {
                        Logger.debug(TAG, "Received new visit: " + position);

                        /* IMPORTANT: order of these instructions matter! */
                        recordVisit(position);
                        // After recordVisit, so the visit just recorded is included in the score.
                        evaluateTags();
                    }
                });
            }
        };

        private final IntentFilter positionFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_confirmation");
            addAction("com.weldator.intent.action.position_reception_push");
        }};

        /**
         * Position broadcasts only decide whether to fetch definitions and rebuild a missing list;
         * they record no visits.
         */
        private final BroadcastReceiver positionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(() -> {
                    if (intent == null)
                        return;

                    if (state == EngineState.STOPPED)
                        return;

                    final String positionJSON = intent.getStringExtra("com.weldator.intent.extra.position");

                    final Position position;
                    try {
                        position = new Gson().fromJson(positionJSON, Position.class);
                    } catch (Throwable t) {
                        Logger.error(TAG, "Error occurred during Position deserialization: " + t.getMessage());
                        return;
                    }

                    synchronized (this) {
                        Logger.debug(TAG, "Received new position: " + position);

                        requestIfNeeded(position);
                        // After requestIfNeeded, so a download that clears tagsStore is followed
                        // by evaluation of the new definitions in the same task.
                        refreshIfMissing();
                    }
                });
            }
        };

        /**
         * One entry per tag id with the intervals of matching visits. The map is stored under its
         * own key, so this engine's visits are separate from the behavioural engine's.
         */
        private final PersistentObjectsHandler<UtilityRange.Intervals> visitIntervals = new PersistentObjectsHandler<>(
                new TypeToken<LinkedHashMap<String, UtilityRange.Intervals>>() {
                }, "com.weldator.tag.visit_based_visits_list.v2"
        );

        /**
         * The position used for the last successful download; isMovedFar measures from it.
         */
        private final PersistentObjectsHandler.PersistentObjectHandler<Position> lastUpdatePosition = new PersistentObjectsHandler.PersistentObjectHandler<>(
                new TypeToken<Position>() {
                }, "com.weldator.tag.visit_based_definition_last_update_position.v2"
        );

        private VisitBasedTagEngine(WeldaTorService service, @NonNull Handler handler) {
            super(service, handler);
        }

        /**
         * With no position on either side it reports a move, so the first download happens.
         * Otherwise it reports a move when distanceTo gives more than 7500, in the units
         * distanceTo returns.
         */
        private boolean isMovedFar(Position currentPosition) {
            final Position lastUpdatePosition = this.lastUpdatePosition.get();

            if (currentPosition == null || lastUpdatePosition == null)
                return true;

            return currentPosition.distanceTo(lastUpdatePosition) > 7500;
        }

        /**
         * True when no definitions are stored or more than a day has passed since the last
         * successful download.
         */
        private boolean isExpired() {
            return definitionsStore.get() == null || System.currentTimeMillis() - lastUpdateStore.get() > refreshIntervalMillis;
        }

        /**
         * Either condition is enough. Example: definitions fetched an hour ago, then a position
         * beyond 7500 from the stored one; movedFar is true, so new definitions are fetched for
         * the new position.
         */
        private void requestIfNeeded(Position position) {
            if (position == null) {
                Logger.error(TAG, "Position cannot be null, unable to request visit-based tags definition");
                return;
            }

            boolean movedFar = isMovedFar(position);
            boolean expired = isExpired();

            if (movedFar || expired) {
                Logger.debug(TAG, "Requesting visit-based tags definition...");
                downloadTags(position);
            } else {
                final Date expiryDate = new Date(lastUpdateStore.get() + refreshIntervalMillis);
                Logger.debug(TAG, "Last tags definition request is NOT expired, it expires on " + DateFormat.getDateTimeInstance().format(expiryDate));
            }
        }

        /**
         * The request carries the current coordinates and 10000 as its last argument. The position
         * and time are stored only on success, so a failed request is retried on the next
         * position.
         */
        private void downloadTags(Position position) {
            final ApiClient.ApiResponse<ApiClient.TagListModel> result = service.mainModule.apiClient
                    .performRequest(((ApiClient.IOperationsApi) service.mainModule.apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS))
                            .getTagsForType("visitBased", position.lat, position.lng, 10000L));

            switch (result.status.statusCode) {
                case SUCCESS:
                    if (result.body != null) {
                        Set<VisitBasedTag> list = result.body.extractBusinessView(VisitBasedTag.class);
                        Logger.debug(TAG, "Visit based tags definition downloaded correctly, size: " + list.size() + ", elements: " + new Gson().toJson(list));

                        lastUpdatePosition.set(position);
                        lastUpdateStore.set(System.currentTimeMillis());

                        // Preserve old download dates when entire list is replaced
                        Set<VisitBasedTag> cached = definitionsStore.get();
                        if (cached != null) {
                            // For each fresh definition every cached one is scanned; a matching id
                            // with a nonzero cached date copies that date over, so a tag keeps its
                            // first download date across refreshes. Example: cached id "a" with
                            // date 1000, fresh "a" with 0, gives fresh "a" 1000. A fresh id with
                            // no cached match keeps the value it arrived with.
                            for (TagDefinition fresh : list) {
                                for (TagDefinition cachedItem : cached) {
                                    if (fresh.id.equals(cachedItem.id) && cachedItem.downloadDateSeconds != 0) {
                                        fresh.downloadDateSeconds = cachedItem.downloadDateSeconds;
                                    }
                                }
                            }
                        }

                        definitionsStore.set(list);

                        // Clearing makes the following refreshIfMissing score the new definitions.
                        tagsStore.clear();
                    } else {
                        Logger.error(TAG, "Received a null resource during visit based tag definition list download");
                    }
                    break;

                default:
                    Logger.error(TAG, "Error occurred during visit based tag definition list download, error: " + result.status.statusCode.name());
                    break;
            }
        }

        /**
         * Evaluates only when nothing is stored, so position broadcasts rescore only after a
         * download has cleared the list.
         */
        private void refreshIfMissing() {
            if (tagsStore.get() == null) {
                Logger.debug(TAG, "Tag list is null, need to evaluate tag definition list");
                evaluateTags();
            }
        }

        /**
         * For every stored definition with a visit selection, the visit is appended to that tag's
         * intervals when it meets the selection. Then intervals lying wholly outside the tag's
         * observation window are dropped and the list is written back. Pruning runs even when the
         * visit does not match, so old visits expire as new ones arrive.
         */
        private void recordVisit(Position visit) {
            if (visit == null)
                return;

            final Set<VisitBasedTag> tagDefinitions = definitionsStore != null ? definitionsStore.get() : null;
            if (tagDefinitions == null)
                return;

            for (VisitBasedTag tag : tagDefinitions) {
                if (tag == null)
                    continue;

                if (tag.visitSelection == null)
                    continue;

                UtilityRange.Intervals intervals = visitIntervals.get(tag.id);
                if (intervals == null)
                    intervals = new UtilityRange.Intervals();

                // Visit times arrive in milliseconds and are turned into whole seconds from
                // detection to confirmation, the unit used for every interval here.
                if (tag.visitSelection.checkSpaceAndTimeConditions(visit))
                    intervals.append(new UtilityRange.Interval(new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(visit.detectedAt)),
                            new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(visit.confirmedAt))));

                // The window ends at the current second. Example: with observationWindowSeconds
                // 604800 and now at 2,000,000, the window runs from 1,395,200 to 2,000,000.
                double to = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                double from = to - tag.observationWindowSeconds;
                UtilityRange.Interval validityInter = new UtilityRange.Interval(new UtilityRange.Duration(from), new UtilityRange.Duration(to));

                // An interval is removed only when intersectionWith returns null for it. In the
                // example above, 1,300,000 to 1,400,000 overlaps the window and stays, while
                // 1,000,000 to 1,300,000 is removed.
                for (Iterator<UtilityRange.Interval> i = intervals.getIntervals().iterator(); i.hasNext();) {
                    UtilityRange.Interval interval = i.next();
                    if (validityInter.intersectionWith(interval) == null)
                        i.remove();
                }

                // Written back on every pass, so a list pruned to nothing replaces the stored one.
                visitIntervals.put(tag.id, intervals);
            }
        }

        /**
         * Every definition is rescored from its stored intervals. Tags without score parameters,
         * without intervals, or scoring under minScore are left out, and the result replaces the
         * stored list even when empty.
         */
        void evaluateTags() {
            final Set<VisitBasedTag> tagDefinitions = definitionsStore != null ? definitionsStore.get() : null;
            if (tagDefinitions == null) {
                if (tagsStore != null) {
                    tagsStore.clear();
                }
                return;
            }

            final Set<Tag> newTagList = new ArraySet<>();
            for (VisitBasedTag tag : tagDefinitions) {
                double score = 0;

                {
                    if (tag.scoreParameters == null)
                        continue;

                    final UtilityRange.Intervals intervals = visitIntervals.get(tag.id);
                    if (intervals == null || intervals.isEmpty())
                        continue;

                    // The window passed in is shortened to the time since the definition was first
                    // downloaded, so a tag downloaded recently is not judged over a span it could
                    // not have observed.
                    score = tag.scoreParameters.computeScore(tag.getObservationWindowForScore(),
                            intervals.getDuration().duration, intervals.getIntervals().size());
                    if (score < tag.scoreParameters.minScore)
                        continue;
                }

                // The tag's validity period follows the same window and starts no earlier than the
                // download date.
                Tag newTag = new Tag(tag.id, tag.name, tag.type, tag.getValidityPeriodInterval(), score);
                newTagList.add(newTag);
            }

            tagsStore.set(newTagList);
            Logger.debug(TAG, "Evaluated visit based tag list, size: " + newTagList.size() + ", elements: " + new Gson().toJson(newTagList));

            if (listener != null)
                listener.onTagListRecalculated();
        }

        private void unregisterVisitReceiver(@NonNull Context context) {
            context.unregisterReceiver(visitReceiver);
        }

        private void unregisterPositionReceiver(Context context) {
            context.unregisterReceiver(positionReceiver);
        }

        @Override
        @NonNull
        PersistentObjectsHandler.PersistentObjectHandler<Set<VisitBasedTag>> definitionsStoreFactory() {
            return new PersistentObjectsHandler.PersistentObjectHandler<>(new TypeToken<Set<VisitBasedTag>>() {
            }, "com.weldator.tag.visit_based_definition_list.v2");
        }

        @Override
        @NonNull
        String listKey() {
            return "com.weldator.tag.visit_based_list.v2";
        }

        @Override
        @NonNull
        String lastUpdateKey() {
            return "com.weldator.tag.visit_based_definition_last_update_millis.v2";
        }

        /**
         * Both receivers are registered with the same helper, so both accept only broadcasts this
         * app can send.
         */
        @Override
        void start(@NonNull Context context) {
            Logger.debug(TAG, "Starting VisitBasedTagEngine...");

            registerReceiver(context, visitReceiver, visitFilter);
            registerReceiver(context, positionReceiver, positionFilter);

            state = EngineState.STARTED;

            Logger.debug(TAG, "Started VisitBasedTagEngine!");
        }

        @Override
        void stop(@NonNull Context context) {
            Logger.debug(TAG, "Stopping VisitBasedTagEngine...");

            // An engine that never started has no receiver to unregister.
            if (state == EngineState.STOPPED)
                return;

            state = EngineState.STOPPED;

            unregisterVisitReceiver(context);
            unregisterPositionReceiver(context);

            Logger.debug(TAG, "Stopped VisitBasedTagEngine!");
        }
    }

    /**
     * Tags of two kinds: "LOIVisitBased" tags scored from recorded visits like the visit engine,
     * and "distanceBetweenLOIBased" tags that hold when the distance between two identified
     * locations falls in a range. Definitions for both kinds are fetched in one request at most
     * once a day.
     */
    private static class BehaviouralTagEngine extends TagEngine<BehaviouralBasedTag> {

        private static final String TAG = "TAG-ENGINE-BEHAVIORAL-BASED";

        private final static long refreshIntervalMillis = TimeUnit.DAYS.toMillis(1);

        private LOIManager.PrimaryClusterListener loiListener;

        private final IntentFilter positionFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_confirmation");
            addAction("com.weldator.intent.action.position_reception_push");
        }};

        /**
         * This receiver does not check the intent; position broadcasts only drive the definition
         * refresh and the rebuild of a missing list.
         */
        private final BroadcastReceiver positionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(() -> {
                    if (state == EngineState.STOPPED)
                        return;

                    synchronized (this) {
                        Logger.debug(TAG, "Received new position");

                        /* IMPORTANT: order of these instructions matter! */
                        requestIfExpired();
                        // Run after requestIfExpired, since a successful download clears tagsStore
                        // and this call then scores the new definitions in the same task.
                        evaluateIfMissing();
                    }
                });
            }
        };

        private final IntentFilter visitFilter = new IntentFilter() {{
            addAction("com.weldator.intent.action.position_reception_visit_end");
        }};

        /**
         * Parses the visit the same way as the visit engine, records it and rescores every
         * definition.
         */
        private final BroadcastReceiver visitReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(() -> {
                    if (intent == null)
                        return;

                    if (state == EngineState.STOPPED)
                        return;

                    final String positionJSON = intent.getStringExtra("com.weldator.intent.extra.position");

                    final Position position;
                    try {
                        position = new Gson().fromJson(positionJSON, Position.class);
                    } catch (Throwable t) {
                        Logger.error(TAG, "Error occurred during Position deserialization: " + t.getMessage());
                        return;
                    }

                    synchronized (this) {
                        Logger.debug(TAG, "Received new visit: " + position);
                        recordVisit(position);
                        evaluateTags();
                    }
                });
            }
        };

        /**
         * Per-tag intervals like the visit engine's, stored under a separate key.
         */
        private final PersistentObjectsHandler<UtilityRange.Intervals> visitIntervals = new PersistentObjectsHandler<>(
                new TypeToken<LinkedHashMap<String, UtilityRange.Intervals>>() {
                }, "com.weldator.tag.behavioral_based_visits_list.v2"
        );

        private BehaviouralTagEngine(WeldaTorService service, @NonNull Handler handler) {
            super(service, handler);
        }

        /**
         * Same recording and pruning as the visit engine, but reading the selection and window
         * from loiVisitBasedProperty. Distance-based definitions have no such property and are
         * skipped.
         */
        private void recordVisit(Position visit) {
            if (visit == null)
                return;

            final Set<BehaviouralBasedTag> tagDefinitions = definitionsStore != null ? definitionsStore.get() : null;
            if (tagDefinitions == null)
                return;

            for (BehaviouralBasedTag tag : tagDefinitions) {
                if (tag == null)
                    continue;

                if (tag.loiVisitBasedProperty == null)
                    continue;

                if (tag.loiVisitBasedProperty.visitSelection == null)
                    continue;

                UtilityRange.Intervals intervals = visitIntervals.get(tag.id);
                if (intervals == null)
                    intervals = new UtilityRange.Intervals();

                if (tag.loiVisitBasedProperty.visitSelection.checkSpaceAndTimeConditions(visit))
                    intervals.append(new UtilityRange.Interval(new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(visit.detectedAt)),
                            new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(visit.confirmedAt))));

                double to = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                double from = to - tag.loiVisitBasedProperty.observationWindowSeconds;
                UtilityRange.Interval validityInter = new UtilityRange.Interval(new UtilityRange.Duration(from), new UtilityRange.Duration(to));

                for (Iterator<UtilityRange.Interval> i = intervals.getIntervals().iterator(); i.hasNext();) {
                    UtilityRange.Interval interval = i.next();
                    if (validityInter.intersectionWith(interval) == null)
                        i.remove();
                }

                visitIntervals.put(tag.id, intervals);
            }
        }

        /**
         * Evaluates only when nothing is stored, so the list is rebuilt after a download clears it
         * or on the first position.
         */
        private void evaluateIfMissing() {
            if (tagsStore.get() == null) {
                Logger.debug(TAG, "Tag list is null, need to evaluate tag definition list");
                evaluateTags();
            }
        }

        /**
         * Each definition goes through a switch on behaviouralType; the two listed values add
         * tags, and any other value adds nothing. The new list replaces the stored one even when
         * empty, and the listener is called.
         */
        private void evaluateTags() {
            final Set<BehaviouralBasedTag> tagDefinitions = definitionsStore != null ? definitionsStore.get() : null;
            if (tagDefinitions == null) {
                if (tagsStore != null) {
                    tagsStore.clear();
                }
                return;
            }

            final Set<Tag> newTagList = new ArraySet<>();
            for (BehaviouralBasedTag tag : tagDefinitions) {
                if (tag == null)
                    continue;

                switch (tag.behaviouralType) {
                    // Same scoring as the visit engine: a tag is added only when it has
                    // parameters, stored intervals, and a score of at least minScore.
                    case "LOIVisitBased": {
                        double score = 0;

                        {
                            if (tag.loiVisitBasedProperty == null || tag.loiVisitBasedProperty.scoreParameters == null)
                                continue;

                            final UtilityRange.Intervals intervals = visitIntervals.get(tag.id);
                            if (intervals == null || intervals.isEmpty())
                                continue;

                            score = tag.loiVisitBasedProperty.scoreParameters.computeScore(tag.getObservationWindowForScore(),
                                    intervals.getDuration().duration, intervals.getIntervals().size());
                            if (score < tag.loiVisitBasedProperty.scoreParameters.minScore)
                                continue;
                        }

                        Tag newTag = new Tag(tag.id, tag.name, tag.type, tag.getValidityPeriodInterval(), score);
                        newTagList.add(newTag);
                    }
                    break;

                    // The identified locations are looked up by the types named in the property,
                    // so a location change alters the result without any new download.
                    case "distanceBetweenLOIBased": {
                        // Fixed score of 1 over the default validity period

                        if (tag.distanceBetweenLOIProperty != null &&
                                tag.evaluateDistanceBetweenLOI(service.mainModule.loiManager.getIdentifiedLOI(tag.distanceBetweenLOIProperty.fromLOIType),
                                        service.mainModule.loiManager.getIdentifiedLOI(tag.distanceBetweenLOIProperty.toLOIType))) {
                            Tag newTag = new Tag(tag.id, tag.name, tag.type,
                                    new UtilityRange.Interval(new UtilityRange.Duration(HomeBasedTag.DEFAULT_FROM_DATE),
                                            new UtilityRange.Duration(HomeBasedTag.DEFAULT_TO_DATE)), 1D);

                            newTagList.add(newTag);
                        }
                    }
                    break;
                }
            }

            tagsStore.set(newTagList);
            Logger.debug(TAG, "Evaluated behavioural based tag list, size: " + newTagList.size() + ", elements: " + new Gson().toJson(newTagList));

            if (listener != null)
                listener.onTagListRecalculated();
        }

        /**
         * Same one-day rule as the home engine: fetch when no definitions are stored or the last
         * success is more than a day old.
         */
        private void requestIfExpired() {
            Set<BehaviouralBasedTag> behaviouralBasedTagList = definitionsStore.get();
            if (behaviouralBasedTagList != null && (System.currentTimeMillis() - lastUpdateStore.get() <= refreshIntervalMillis)) {
                Date expiryDate = new Date(lastUpdateStore.get() + refreshIntervalMillis);
                Logger.debug(TAG, "Last tags definition request is NOT expired, it expires on " + DateFormat.getDateTimeInstance().format(expiryDate));
                return;
            }

            Logger.debug(TAG, "Requesting tags definition...");

            downloadTags();
        }

        /**
         * The type argument joins both kinds with a comma, giving
         * "distanceBetweenLOIBased,LOIVisitBased", so one response holds definitions of both
         * kinds.
         */
        private void downloadTags() {
            final ApiClient.ApiResponse<ApiClient.TagListModel> result = service.mainModule.apiClient
                    .performRequest(((ApiClient.IOperationsApi) service.mainModule.apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS))
                            .getTagsForType(TextUtils.join(",", new String[]{"distanceBetweenLOIBased", "LOIVisitBased"})));

            switch (result.status.statusCode) {
                case SUCCESS:
                    if (result.body != null) {
                        Set<BehaviouralBasedTag> list = result.body.extractBusinessView(BehaviouralBasedTag.class);
                        Logger.debug(TAG, "Behavioural based tags definition downloaded correctly, size: " + list.size() + ", elements: " + new Gson().toJson(list));

                        // The time is stored only on success, so a failed request is retried on
                        // the next position.
                        lastUpdateStore.set(System.currentTimeMillis());

                        // Preserve old download dates when entire list is replaced
                        Set<BehaviouralBasedTag> cached = definitionsStore.get();
                        if (cached != null) {
                            // Keeps each definition's first nonzero download date across
                            // refreshes, matching by id with a nested scan, as the visit engine
                            // does.
                            for (TagDefinition fresh : list) {
                                for (TagDefinition cachedItem : cached) {
                                    if (fresh.id.equals(cachedItem.id) && cachedItem.downloadDateSeconds != 0) {
                                        fresh.downloadDateSeconds = cachedItem.downloadDateSeconds;
                                    }
                                }
                            }
                        }

                        definitionsStore.set(list);

                        // Clearing makes evaluateIfMissing, which runs next in the position task,
                        // score the new definitions.
                        tagsStore.clear();
                    } else {
                        Logger.error(TAG, "Received a null resource during behavioural based tag definition list download");
                    }
                    break;

                default:
                    Logger.error(TAG, "Error occurred during behavioural based tag definition list download, error: " + result.status.statusCode.name());
                    break;
            }
        }

        private void removeLoiListener() {
            if (loiListener == null)
                return;

            service.mainModule.loiManager.removeListener(loiListener);
        }

        private void unregisterPositionReceiver(Context context) {
            context.unregisterReceiver(positionReceiver);
        }

        private void unregisterVisitReceiver(@NonNull Context context) {
            context.unregisterReceiver(visitReceiver);
        }

        @Override
        @NonNull
        PersistentObjectsHandler.PersistentObjectHandler<Set<BehaviouralBasedTag>> definitionsStoreFactory() {
            return new PersistentObjectsHandler.PersistentObjectHandler<>(new TypeToken<Set<BehaviouralBasedTag>>() {
            }, "com.weldator.tag.behavioral_based_definition_list.v2");
        }

        @Override
        @NonNull
        String listKey() {
            return "com.weldator.tag.behavioral_based_list.v2";
        }

        @Override
        @NonNull
        String lastUpdateKey() {
            return "com.weldator.tag.behavioral_based_definition_list_last_update.v2";
        }

        /**
         * Registers the identified-location listener and both receivers before marking STARTED;
         * each callback posts its work and checks the state on the handler thread.
         */
        @Override
        void start(@NonNull Context context) {
            Logger.debug(TAG, "Starting BehavioralTagEngine...");

            // The distance between LOIs changes when home or work changes.
            loiListener = identifiedLOI -> handler.post(() -> {
                if (state == EngineState.STOPPED)
                    return;

                // A full evaluation, so visit-based tags are also rescored from their stored
                // intervals, not only the distance-based ones.
                evaluateTags();
            });
            service.mainModule.loiManager.addListener(loiListener);
            registerReceiver(context, visitReceiver, visitFilter);
            registerReceiver(context, positionReceiver, positionFilter);

            state = EngineState.STARTED;

            Logger.debug(TAG, "Started BehavioralTagEngine!");
        }

        /**
         * Unregisters both receivers and the identified-location listener after setting STOPPED,
         * so queued tasks return at their state check.
         */
        @Override
        void stop(@NonNull Context context) {
            Logger.debug(TAG, "Stopping BehavioralTagEngine...");

            // An engine that never started has no receiver to unregister.
            if (state == EngineState.STOPPED)
                return;

            state = EngineState.STOPPED;

            removeLoiListener();
            unregisterVisitReceiver(context);
            unregisterPositionReceiver(context);
            Logger.debug(TAG, "Stopped BehavioralTagEngine!");
        }
    }

    // -- Models/Classes
    static class Tag implements ISerializable {

        /**
         * One evaluated tag as returned to listeners. Equality is by object identity, since equals
         * is not overridden.
         */
        String id;
        String name;
        String type;
        /**
         * For visit-based tags, from the later of window start and download date up to now, in
         * seconds; home and distance tags get the fixed default range.
         */
        UtilityRange.Interval validityPeriod;
        /**
         * 1 for home and distance tags and for visit tags whose definitions have no score
         * functions; otherwise the weighted score from ScoreParameters.
         */
        double score;

        Tag(String id, String name, String type, UtilityRange.Interval validityPeriod, double score) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.validityPeriod = validityPeriod;
            this.score = score;
        }

        /**
         * Builds a JSON-like string by hand, printing string fields without quotes and nulls as
         * the word null.
         */
        @Override
        @NonNull
        public String toString() {
            return "{" +
                    "\"id\":" + (id == null ? "null" : id) +
                    ",\"name\":" + (name == null ? "null" : name) +
                    ",\"type\":" + (type == null ? "null" : type) +
                    ",\"validityPeriod\":" + (validityPeriod == null ? "null" : validityPeriod.toString()) +
                    ",\"score\":" + score +
                    "}";
        }
    }

    /**
     * A definition applies when its operator holds between its comparison value and one named
     * property of the stored census section.
     */
    static class HomeBasedTag extends TagDefinition {
        HomeBasedProperty homeBasedProperty;
        /**
         * The fixed range for tags not tied to visits. Both bounds are written as millisecond
         * counts and divided by 1000 so they are in the seconds used by every other interval.
         */
        private static final double DEFAULT_FROM_DATE = 946681200000D / 1000D;
        private static final double DEFAULT_TO_DATE = 32503676400000D / 1000D;

        @Override
        @NonNull
        public String toString() {
            return "{" +
                    "\"id\":" + (this.id == null ? "null" : this.id) +
                    ",\"name\":" + (this.name == null ? "null" : this.name) +
                    ",\"type\":" + (this.type == null ? "null" : this.type) +
                    ",\"downloadDateMillis\":" + this.downloadDateSeconds +
                    ",\"homeBasedProperty\":" + (this.homeBasedProperty == null ? "null" : this.homeBasedProperty.toString()) +
                    "}";
        }

        /**
         * A section id with named numeric properties; evaluation reads single properties by name.
         */
        static class CensusSection implements ISerializable {

            long id;
            Map<String, Double> propertiesMap;

            CensusSection(long id) {
                this.id = id;
                this.propertiesMap = new HashMap<>();
            }

            /**
             * Recreates the map when it is null before inserting, so adding works even on an
             * instance whose map was never set.
             */
            void addProperty(String propertyName, Double value) {
                if (this.propertiesMap == null)
                    this.propertiesMap = new HashMap<>();

                this.propertiesMap.put(propertyName, value);
            }

            /**
             * Every failure path returns 0: a null name, a null map, or a name not in the map. An
             * absent property therefore compares like a stored 0.
             */
            double getValueForProperty(String propertyName) {
                if (propertyName == null) {
                    Logger.error(TAG, "Error occurred, propertyName cannot be null");
                    return 0D;
                }

                if (propertiesMap == null) {
                    Logger.error(TAG, "Error occurred, propertiesMap is null");
                    return 0D;
                }

                Double value = propertiesMap.get(propertyName);
                if (value == null)
                    return 0D;

                return value;
            }

            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"id\":" + this.id +
                        ",\"propertiesMap\":" + (propertiesMap == null ? "null" : new JSONObject(propertiesMap)) +
                        "}";
            }
        }

        /**
         * Names one census property, the value to compare it with and the operator. The
         * constructor wraps the operator string in a ComparisonOperator.
         */
        static class HomeBasedProperty implements ISerializable {
            String censusProperty;
            double comparisonValue;
            ComparisonOperator comparisonOperator;

            HomeBasedProperty(String censusProperty, double value, String comparisonOperator) {
                this.censusProperty = censusProperty;
                this.comparisonValue = value;
                this.comparisonOperator = new ComparisonOperator(comparisonOperator);
            }

            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"censusProperty\":" + (this.censusProperty == null ? "null" : this.censusProperty) +
                        ",\"comparisonValue\":" + this.comparisonValue +
                        ",\"comparisonOperator\":" + (this.comparisonOperator == null ? "null" : this.comparisonOperator.toString()) +
                        "}";
            }
        }
    }

    /**
     * Definition for a visit-based tag: which visits count, over what window in seconds, and how
     * their frequency and share of time turn into a score.
     */
    static class VisitBasedTag extends TagDefinition {
        double observationWindowSeconds;
        VisitSelection visitSelection;
        ScoreParameters scoreParameters;

        @Override
        @NonNull
        public String toString() {
            return "{" +
                    "\"id\":" + (this.id == null ? "null" : this.id) +
                    ",\"name\":" + (this.name == null ? "null" : this.name) +
                    ",\"type\":" + (this.type == null ? "null" : this.type) +
                    ",\"downloadDateMillis\":" + this.downloadDateSeconds +
                    ",\"observationWindowSeconds\":" + this.observationWindowSeconds +
                    ",\"visitSelection\":" + (this.visitSelection == null ? "null" : this.visitSelection.toString()) +
                    ",\"scoreParameters\":" + (this.scoreParameters == null ? "null" : this.scoreParameters.toString()) +
                    "}";
        }

        /**
         * The start is the later of window start and download date. Example: now 1,000,000, window
         * 604,800 gives 395,200; a download date of 500,000 moves the start to 500,000, so the
         * interval runs from 500,000 to 1,000,000.
         */
        UtilityRange.Interval getValidityPeriodInterval() {
            double from = Math.max(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - observationWindowSeconds, downloadDateSeconds);
            double to = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            return new UtilityRange.Interval(new UtilityRange.Duration(from), new UtilityRange.Duration(to));
        }

        /**
         * The shorter of the window and the time since download. Example: window 604,800 with a
         * download 3,600 seconds ago gives 3,600. A download date of 0 makes the second term the
         * whole clock value, so the window wins.
         */
        double getObservationWindowForScore() {
            return Math.min(observationWindowSeconds, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - downloadDateSeconds);
        }
    }

    /**
     * behaviouralType selects which of the two optional properties evaluation uses; the other one
     * is normally null.
     */
    static class BehaviouralBasedTag extends TagDefinition {
        String behaviouralType;

        @Nullable
        LOIVisitBasedProperty loiVisitBasedProperty;

        @Nullable
        DistanceBetweenLOIProperty distanceBetweenLOIProperty;

        @Override
        @NonNull
        public String toString() {
            return "{" +
                    "\"id\":" + (this.id == null ? "null" : this.id) +
                    ",\"name\":" + (this.name == null ? "null" : this.name) +
                    ",\"type\":" + (this.type == null ? "null" : this.type) +
                    ",\"downloadDateMillis\":" + this.downloadDateSeconds +
                    ",\"behaviouralType\":" + (this.behaviouralType == null ? "null" : this.behaviouralType) +
                    ",\"loiVisitBasedProperty\":" + (this.loiVisitBasedProperty == null ? "null" : this.loiVisitBasedProperty.toString()) +
                    ",\"loiDistanceBasedProperty\":" + (this.distanceBetweenLOIProperty == null ? "null" : this.distanceBetweenLOIProperty.toString()) +
                    "}";
        }

        /**
         * Without a visit property the period starts at the download date; with one it follows the
         * same rule as VisitBasedTag.
         */
        UtilityRange.Interval getValidityPeriodInterval() {
            double from = loiVisitBasedProperty == null
                    ? downloadDateSeconds
                    : Math.max(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - loiVisitBasedProperty.observationWindowSeconds, downloadDateSeconds);
            double to = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            return new UtilityRange.Interval(new UtilityRange.Duration(from), new UtilityRange.Duration(to));
        }

        /**
         * Without a visit property the whole time since download is used, with no cap.
         */
        double getObservationWindowForScore() {
            return loiVisitBasedProperty != null
                    ? Math.min(loiVisitBasedProperty.observationWindowSeconds, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - downloadDateSeconds)
                    : TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - downloadDateSeconds;
        }

        /**
         * False unless the property is complete, both locations match the types it names, and both
         * have a primary point. Then the distance between the two points must lie in
         * distanceRange. Example: a range from 0 to 5000 and points 3000 apart in distanceTo's
         * units gives true.
         */
        boolean evaluateDistanceBetweenLOI(@Nullable LOILocationOfInterest fromLOI, @Nullable LOILocationOfInterest toLOI) {

            if (distanceBetweenLOIProperty == null) return false;
            if (distanceBetweenLOIProperty.fromLOIType == null) return false;
            if (distanceBetweenLOIProperty.toLOIType == null) return false;
            if (distanceBetweenLOIProperty.distanceRange == null) return false;

            if (fromLOI == null) return false;
            if (fromLOI.getType() != distanceBetweenLOIProperty.fromLOIType) return false;

            LOILocationOfInterest.LOILocationOfInterestObject fromLOIObject = fromLOI.getPrimary();
            if (fromLOIObject == null) return false;

            if (toLOI == null) return false;
            if (toLOI.getType() != distanceBetweenLOIProperty.toLOIType) return false;

            LOILocationOfInterest.LOILocationOfInterestObject toLOIObject = toLOI.getPrimary();
            if (toLOIObject == null) return false;

            final WeldaTor.GeoPoint fromLOIPoint = new WeldaTor.GeoPoint(fromLOIObject.getLat(), fromLOIObject.getLng());
            final WeldaTor.GeoPoint toLOIPoint = new WeldaTor.GeoPoint(toLOIObject.getLat(), toLOIObject.getLng());

            // Narrowed to float by distanceTo and then passed to doesContainValue unchanged.
            float distance = fromLOIPoint.distanceTo(toLOIPoint);

            return distanceBetweenLOIProperty.distanceRange.doesContainValue(distance);
        }

        /**
         * The visit selection, window and score parameters of a visit-based behavioural tag, the
         * same fields VisitBasedTag holds directly.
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

            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"observationWindowSeconds\":" + observationWindowSeconds +
                        ",\"visitSelection\":" + (this.visitSelection == null ? "null" : this.visitSelection.toString()) +
                        ",\"scoreParameters\":" + (this.scoreParameters == null ? "null" : this.scoreParameters.toString()) +
                        "}";
            }
        }

        /**
         * The two location types to measure between and the accepted distance range; any of them
         * null makes evaluateDistanceBetweenLOI return false.
         */
        static class DistanceBetweenLOIProperty implements ISerializable {
            LOITimeFrame.Type fromLOIType;
            LOITimeFrame.Type toLOIType;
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
                        "\"fromLOIType\":" + (this.fromLOIType == null ? "null" : this.fromLOIType.toString()) +
                        ",\"toLOIType\":" + (this.toLOIType == null ? "null" : this.toLOIType.toString()) +
                        ",\"distanceRange\":" + (this.distanceRange == null ? "null" : this.distanceRange.toString()) +
                        "}";
            }
        }
    }

    /**
     * Fields common to all definitions. id is the key for visit intervals and for carrying
     * download dates over across refreshes.
     */
    static abstract class TagDefinition implements ISerializable {

        String id;
        String name;
        String type;
        /**
         * Seconds since the epoch when the definition was first seen; 0 means unset and is never
         * copied across refreshes.
         */
        double downloadDateSeconds;

        /**
         * Wraps the operator name; compare reads it on every call rather than parsing it once.
         */
        static class ComparisonOperator implements ISerializable {
            String comparisonOperator;

            ComparisonOperator(String comparisonOperator) {
                this.comparisonOperator = comparisonOperator;
            }

            @Override
            @NonNull
            public String toString() {
                return comparisonOperator != null ? comparisonOperator : "null";
            }

            /**
             * The first argument is the left operand. Example: compare(10, 12) with "lte" is true;
             * with "gt" it is false. An unknown or null name returns false for any values.
             */
            boolean compare(double comparisonValue1, double comparisonValue2) {
                if (comparisonOperator == null)
                    return false;

                switch (comparisonOperator) {
                    case "eq":
                        // Exact double equality, so values that differ only by rounding are not
                        // equal.
                        return comparisonValue1 == comparisonValue2;

                    case "gt":
                        return comparisonValue1 > comparisonValue2;

                    case "gte":
                        return comparisonValue1 >= comparisonValue2;

                    case "lt":
                        return comparisonValue1 < comparisonValue2;

                    case "lte":
                        return comparisonValue1 <= comparisonValue2;

                    case "neq":
                        return comparisonValue1 != comparisonValue2;
                }

                return false;
            }
        }

        /**
         * Criteria a visit must meet to be recorded. Each criterion is optional, and a null one is
         * treated as met.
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

            VisitSelection(@Nullable UtilitySpace.GeoSpace space,
                           @Nullable UtilityRange.Intervals validityDuration,
                           @Nullable UtilityRange.ValidityPeriod validityPeriod,
                           @Nullable UtilityRange.Intervals distanceFromHome,
                           @Nullable UtilityRange.Intervals distanceFromWork) {
                this.space = space;
                this.validityDuration = validityDuration;
                this.validityPeriod = validityPeriod;
                this.distanceFromHome = distanceFromHome;
                this.distanceFromWork = distanceFromWork;
            }

            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"space\":" + (this.space == null ? "null" : this.space.toString()) +
                        ",\"validityDuration\":" + (this.validityDuration == null ? "null" : this.validityDuration.toString()) +
                        ",\"validityPeriod\":" + (this.validityPeriod == null ? "null" : this.validityPeriod.toString()) +
                        ",\"distanceFromHome\":" + (this.distanceFromHome == null ? "null" : this.distanceFromHome.toString()) +
                        ",\"distanceFromWork\":" + (this.distanceFromWork == null ? "null" : this.distanceFromWork.toString()) +
                        "}";
            }

            /**
             * Starts every check as true and applies only the criteria that are set, so a
             * selection with all fields null accepts every visit. All applied checks must pass.
             */
            boolean checkSpaceAndTimeConditions(Position position) {
                boolean distanceHome = true, distanceWork = true, contained = true, in = true, period = true;

                if (distanceFromHome != null)
                    distanceHome = distanceFromHome.intervalContaining(position.distanceFromHome);

                if (distanceFromWork != null)
                    distanceWork = distanceFromWork.intervalContaining(position.distanceFromWork);

                if (space != null)
                    contained = space.intersectWithCoordinate(position.lat, position.lng);

                // The visit counts when its span, from detection to confirmation in whole seconds,
                // overlaps at least one interval of validityDuration.
                if (validityDuration != null)
                    in = !validityDuration.intersectionWithInterval(new UtilityRange.Interval(new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(position.detectedAt)),
                            new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(position.confirmedAt)))).isEmpty();

                // Checks the same span in seconds against the validity period.
                if (validityPeriod != null)
                    period = validityPeriod.checkPeriod(new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(position.detectedAt)),
                            new UtilityRange.Duration(TimeUnit.MILLISECONDS.toSeconds(position.confirmedAt)));

                return distanceHome && distanceWork && contained && in && period;
            }
        }

        /**
         * Turns visit counts and durations into a score between 0 and 1, which evaluation compares
         * with minScore before adding the tag.
         */
        static class ScoreParameters implements ISerializable {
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
             * Returns 1 when neither parameter is set, so such a tag passes any minScore up to 1.
             * Otherwise each set parameter's score is capped at 1 and averaged by weight;
             * parameters that are not set add neither score nor weight.
             */
            private double computeScore(double observationWindow,
                                        double visitDuration,
                                        double visitsCount) {
                if (frequency == null && shareOfTime == null)
                    return 1;

                double totalWeight = 0, scoreFreq = 0, scoreRatio = 0, weightFrequency = 0, weightRatio = 0;

                if (frequency != null) {
                    // The visit count per unit of window, multiplied by 24. Example: 2 visits over
                    // a window of 86,400 gives (2 / 86,400) * 24, about 0.000556, as the function
                    // input.
                    scoreFreq = Math.min(1D, frequency.computeScore((visitsCount / observationWindow) * 24));
                    weightFrequency = frequency.weight;
                    totalWeight += weightFrequency;
                }

                if (shareOfTime != null) {
                    // The visit duration as a fraction of the window. Example: 21,600 over 86,400
                    // gives 0.25 as the function input.
                    scoreRatio = Math.min(1D, shareOfTime.computeScore(visitDuration / observationWindow));
                    weightRatio = shareOfTime.weight;
                    totalWeight += weightRatio;
                }

                // Both weights 0 would divide by zero below, so the score is 0 instead.
                if (totalWeight == 0) return 0;

                // Example: frequency score 0.5 with weight 1 and share score 1 with weight 3 give
                // totalWeight 4 and 0.5 * 1/4 + 1 * 3/4 = 0.875.
                return (scoreFreq * weightFrequency / totalWeight) + (scoreRatio * weightRatio / totalWeight);
            }

            @Override
            @NonNull
            public String toString() {
                return "{" +
                        "\"minScore\":" + minScore +
                        ",\"frequency\":" + (this.frequency == null ? "null" : this.frequency.toString()) +
                        ",\"shareOfTime\":" + (this.shareOfTime == null ? "null" : this.shareOfTime.toString()) +
                        "}";
            }

            /**
             * One scoring input: its weight in the average and the name of the function mapping
             * the input to a score.
             */
            static class ScoreParameter implements ISerializable {
                final double weight;
                @Nullable
                final String function;
                @Nullable
                final Functions.A functionA;
                @Nullable
                final Functions.B functionB;

                ScoreParameter(double weight,
                               @Nullable String function,
                               @Nullable Functions.A functionA,
                               @Nullable Functions.B functionB) {
                    this.weight = weight;
                    this.function = function;
                    this.functionA = functionA;
                    this.functionB = functionB;
                }

                /**
                 * Only "functionA" gives a nonzero score; "functionB", any other name, a null name
                 * or a missing function object give 0.
                 */
                private double computeScore(double value) {

                    if (function == null) return 0D;

                    switch (function) {
                        case "functionA":
                            if (functionA == null) return 0;

                            final double minValue = functionA.minValue == null ? 0D : functionA.minValue;
                            // The score rises linearly from minValue to maxScoreValue, then falls
                            // to maxValue, and is 0 outside. Example: min 0, peak 2, max 4: input
                            // 1 gives 0.5, input 3 gives (4 - 3) / (4 - 2) = 0.5, input 5 or -1
                            // gives 0.
                            if (value < minValue) return 0D;
                            if (functionA.maxValue != null && value > functionA.maxValue) return 0D;
                            if (value <= functionA.maxScoreValue) return (value - minValue) / (functionA.maxScoreValue - minValue);
                            if (functionA.maxValue != null) return (functionA.maxValue - value) / (functionA.maxValue - functionA.maxScoreValue);
                            // Reached only past the peak with no maxValue, so any larger input
                            // keeps the full score of 1.
                            return 1D;

                        case "functionB":
                        default:
                            return 0D;
                    }
                }

                @Override
                @NonNull
                public String toString() {
                    return "{" +
                            "\"weight\":" + weight +
                            ",\"functionA\":" + (this.functionA == null ? "null" : this.functionA.toString()) +
                            ",\"functionB\":" + (this.functionB == null ? "null" : this.functionB.toString()) +
                            "}";
                }
            }

            /**
             * Holds the parameter sets for the named functions; only A is read by computeScore.
             */
            static class Functions implements ISerializable {
                static class A implements ISerializable {
                    @Nullable
                    Double minValue;
                    @Nullable
                    Double maxValue;
                    /**
                     * The input at which function A reaches 1. A null minValue counts as 0, and a
                     * null maxValue means no upper cutoff.
                     */
                    @NonNull
                    Double maxScoreValue;

                    A(@Nullable Double minValue,
                      @Nullable Double maxValue,
                      @NonNull Double maxScoreValue) {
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
                 * Parameters for "functionB". computeScore never reads them and scores that name
                 * as 0.
                 */
                static class B implements ISerializable {
                    double minValue;
                    double maxValue;
                    double maxScoreValue;

                    B(double minValue,
                      double maxValue,
                      double maxScoreValue) {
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
        }

    }

    // Callbacks
    private interface TagListRecalculatedListener {
        /**
         * Called by an engine after it stores a newly evaluated list; TagManager answers by
         * sending the combined set to its listeners.
         */
        void onTagListRecalculated();
    }

    /**
     * Receives the union of all engines' lists, null when no engine has a stored list, on the tag
     * manager's background thread.
     */
    interface TagListListener {
        void onTagsChanged(@Nullable Set<Tag> tags);
    }
}
