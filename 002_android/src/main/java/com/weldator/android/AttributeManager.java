package com.weldator.android;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Scores attributes from the current tag list against the stored attribute definitions. It
 * persists the result and notifies registered callback classes when the set of attribute ids
 * changes.
 */
class AttributeManager
{
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    // General properties
    private ManagerState state = ManagerState.STOPPED;
    private final WeldaTorService weldaTorService;
    Handler handler;

    // Persistent storage
    private final PersistentObjectsHandler.PersistentObjectHandler<Set<AttributeDefinition>> definitionListStore;
    /**
     * Defaults to 0 when nothing is stored. A value of 0 is treated as no update yet.
     */
    private final PersistentObjectsHandler.DefaultPersistentObjectHandler<Long> definitionLastUpdateStore;
    /**
     * Holds callback class names rather than instances, so they can be instantiated again at each
     * notification. Defaults to an empty set.
     */
    private final PersistentObjectsHandler.DefaultPersistentObjectHandler<HashSet<String>> callbackClassStore;
    private final PersistentObjectsHandler.PersistentObjectHandler<Set<Attribute>> attributeListStore;
    private final PersistentObjectsHandler.PersistentObjectHandler<Set<Attribute>> lastNotifiedListStore;

    // Listeners
    private final TagManager.TagListListener tagListener;

    /**
     * Only builds the stores and the tag listener and logs what storage holds. handler must be set
     * before the tag listener fires, because evaluation is posted to it.
     */
    AttributeManager(WeldaTorService weldaTorService)
    {
        this.weldaTorService = weldaTorService;

        // Initialize persistent storage
        lastNotifiedListStore = new PersistentObjectsHandler.PersistentObjectHandler<>(
                new TypeToken<Set<Attribute>>(){},
                "com.weldator.attributes.last_notified_list.v2"
        );
        attributeListStore = new PersistentObjectsHandler.PersistentObjectHandler<>(
                new TypeToken<Set<Attribute>>(){},
                "com.weldator.attributes.list.v2"
        );
        definitionListStore = new PersistentObjectsHandler.PersistentObjectHandler<>(
                new TypeToken<Set<AttributeDefinition>>(){},
                "com.weldator.engine.attribute.definition_list.v2"
        );
        definitionLastUpdateStore = new PersistentObjectsHandler.DefaultPersistentObjectHandler<>(
                new TypeToken<Long>(){},
                "com.weldator.attribute.definition_list_last_update.v2",
                0L
        );
        callbackClassStore = new PersistentObjectsHandler.DefaultPersistentObjectHandler<>(
                new TypeToken<HashSet<String>>(){},
                "com.weldator.attributes.callback_class_list.v2",
                new HashSet<>()
        );

        // Initialize tag listener
        tagListener = (tagList) -> {
            Logger.debug("ATTRIBUTE-MANAGER", "Tag list recalculated, need to evaluate attribute definition list");
            evaluateAttributes(tagList);
        };

        Set<Attribute> storedAttroluteList = attributeListStore.get();
        if(storedAttroluteList != null)
            Logger.debug("ATTRIBUTE-MANAGER", "Loaded attribute list from storage " + storedAttroluteList);
        else
            Logger.debug("ATTRIBUTE-MANAGER", "Attribute list NOT found in storage");

        Set<AttributeDefinition> storedDefinitionList = definitionListStore.get();
        if(storedDefinitionList != null)
            Logger.debug("ATTRIBUTE-MANAGER", "Loaded attribute definition list from storage " + storedDefinitionList);
        else
            Logger.debug("ATTRIBUTE-MANAGER", "Attribute definition list NOT found in storage");

        long lastUpdate = definitionLastUpdateStore.get();
        if(lastUpdate != 0)
            Logger.debug("ATTRIBUTE-MANAGER", "Attribute definition list last update is " + new Date(lastUpdate));
    }

    /**
     * Runs on handler. When definitions or tags are null, the stored list is cleared. When either
     * is empty, an empty list is stored. Neither of these early exits notifies listeners.
     */
    private void evaluateAttributes(@Nullable Set<TagManager.Tag> tagList)
    {
        handler.post(() -> {
            // An evaluation posted while not STARTED is dropped, not deferred.
            if(this.state != ManagerState.STARTED)
            {
                Logger.debug("ATTRIBUTE-MANAGER", "State is NOT started!");
                return;
            }

            Set<AttributeDefinition> definitionList = definitionListStore.get();
            if(definitionList == null)
            {
                Logger.debug("ATTRIBUTE-MANAGER", "Attribute definition list is null, unable to evaluating attributes");

                attributeListStore.clear();

                return;
            }
            if(definitionList.isEmpty())
            {
                Logger.debug("ATTRIBUTE-MANAGER", "Attribute definition list is empty, unable to evaluating attributes");

                attributeListStore.set(new ArraySet<>());

                return;
            }

            if(tagList == null)
            {
                Logger.debug("ATTRIBUTE-MANAGER", "Tag list is null, unable to evaluating attributes");

                attributeListStore.clear();

                return;
            }
            if(tagList.isEmpty())
            {
                Logger.debug("ATTRIBUTE-MANAGER", "Tag list is empty, unable to evaluating attributes");

                attributeListStore.set(new ArraySet<>());

                return;
            }

            Logger.debug("ATTRIBUTE-MANAGER", "Evaluating attribute definition list...");

            Set<Attribute> attributeList = new ArraySet<>();

            // In seconds, to match the units of UtilityRange.Duration and timeWindowSeconds.
            long nowInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            for(AttributeDefinition definition : definitionList)
            {
                double attributeScoreNumerator = 0.0;
                double attributeScoreDenominator = 0.0;

                // The window looks back from now. For example, now 1,000,000 with
                // timeWindowSeconds 3600 gives [996,400, 1,000,000].
                double fromInSeconds = nowInSeconds - definition.timeWindowSeconds;
                double toInSeconds = nowInSeconds;

                UtilityRange.Interval attributeInterval = new UtilityRange.Interval(
                        new UtilityRange.Duration(fromInSeconds),
                        new UtilityRange.Duration(toInSeconds)
                );

                for(AttributeDefinition.Tag definitionTag : definition.tagList)
                {
                    // Find if attribute definition tag is in tag list
                    TagManager.Tag tag = null;

                    for(TagManager.Tag t : tagList)
                    {
                        if(definitionTag.id.equals(t.id))
                        {
                            tag = t;
                            break;
                        }
                    }

                    // If attribute definition tag is not in tag list continue to next attribute definition tag
                    if(tag == null)
                        continue;

                    // The weight counts as soon as the tag is present, even if the period or score
                    // checks below reject it. A rejected tag therefore pulls the average down.
                    attributeScoreDenominator += definitionTag.weight;

                    if(tag.validityPeriod == null || !attributeInterval.doesIntersectInterval(tag.validityPeriod))
                        continue;

                    // Both bounds are inclusive.
                    if(tag.score < definitionTag.minScore || tag.score > definitionTag.maxScore)
                        continue;

                    // Only tags that pass every check add score times weight. The attribute
                    // interval then widens to cover each such tag's validity period, so it can
                    // reach beyond the window.
                    attributeScoreNumerator += tag.score * definitionTag.weight;

                    // Update from & to
                    fromInSeconds = Math.min(tag.validityPeriod.from.duration, fromInSeconds);
                    toInSeconds = Math.max(tag.validityPeriod.to.duration, toInSeconds);
                }

                // Weighted average
                double attributeScore = attributeScoreDenominator == 0 ? 0 : attributeScoreNumerator / attributeScoreDenominator;
                // Example: tag A with score 0.8 and weight 2, plus tag B present but outside the
                // window with weight 1, gives 1.6 / 3 ≈ 0.533. A score of exactly 0 is always
                // dropped, even when minScore is 0.
                if(attributeScore == 0.0 || attributeScore < definition.minScore)
                    continue;

                attributeList.add(new Attribute(
                        definition.id,
                        definition.name,
                        attributeScore,
                        new UtilityRange.Interval(
                                new UtilityRange.Duration(fromInSeconds),
                                new UtilityRange.Duration(toInSeconds)
                        )
                ));
            }

            // Must be stored before the notification check, which reads the list back from
            // storage.
            attributeListStore.set(attributeList); // set evaluated attribute list in persistent storage

            // Notify attribute listeners if attribute list has changed
            notifyAttributeListenersIfChanged();

            Logger.debug("ATTRIBUTE-MANAGER", "Stored attribute list: " + attributeList);
        });
    }

    /**
     * Compares only sizes and ids, so a change in score or interval with the same ids does not
     * notify. With no last-notified list, any non-null current list notifies.
     */
    private void notifyAttributeListenersIfChanged()
    {
        Set<Attribute> lastNotifiedList = lastNotifiedListStore.get();
        Set<Attribute> currentList = attributeListStore.get();
        if(currentList == null)
            return;

        boolean contains = true;
        // Equal size, with every last-notified id found in the current list, counts as unchanged.
        if(lastNotifiedList != null && lastNotifiedList.size() == currentList.size())
        {
            for(Attribute a1 : lastNotifiedList)
            {
                boolean foundA1 = false;
                for(Attribute a2 : currentList)
                {
                    if(a1.id.equals(a2.id))
                    {
                        foundA1 = true;
                        break;
                    }
                }

                if(!foundA1)
                {
                    contains = false;
                    break;
                }
            }
        }
        else
        {
            contains = false;
        }

        if(!contains)
        {
            // Recorded before the callbacks run, so a failing callback does not cause the same
            // change to be notified again.
            lastNotifiedListStore.set(currentList);

            for(String callbackClassName : callbackClassStore.get())
            {
                try
                {
                    // A new instance is created for each class name on each notification. An
                    // exception from one class is logged and the loop moves to the next.
                    WeldaTor.IAttributesListener callbackClass = new CallbackValidator("ATTRIBUTE-MANAGER").instantiateClass(callbackClassName, WeldaTor.IAttributesListener.class);
                    if(callbackClass == null)
                        continue;

                    ArraySet<WeldaTor.AttributeStatus> statusList = getAttributeStatuses();
                    if(statusList == null)
                        continue;

                    callbackClass.onAttributeListChanged(weldaTorService.getContext(), statusList);
                }
                catch (Throwable t)
                {
                    Logger.error("ATTRIBUTE-MANAGER", "Unable to instantiate callback class, error: " + t.getMessage());
                }
            }
        }
    }

    /**
     * timeWindowSeconds sets how far back from now tags count. minScore is the threshold on the
     * weighted average. tagList ids are matched against TagManager tag ids.
     */
    static class AttributeDefinition implements ISerializable
    {
        String id;
        String name;
        long timeWindowSeconds;
        double minScore;
        ArraySet<Tag> tagList;

        AttributeDefinition(String id, String name, long timeWindowSeconds, double minScore)
        {
            this.id = id;
            this.name = name;
            this.timeWindowSeconds = timeWindowSeconds;
            this.minScore = minScore;
            this.tagList = new ArraySet<>();
        }

        void addTag(Tag tag)
        {
            this.tagList.add(tag);
        }

        @Override
        @NonNull
        public String toString()
        {
            return "{" +
                    "\"id\":" + this.id +
                    "," +
                    "\"name\":" + this.name +
                    "," +
                    "\"timeWindowsSeconds\":" + this.timeWindowSeconds +
                    "," +
                    "\"tagList\":" + (this.tagList == null ? "null" : this.tagList.toString()) +
                    "}";
        }

        static class Tag implements ISerializable
        {
            final String id;
            final String name;
            final double weight;
            final double minScore;
            final double maxScore;

            /**
             * Accepts any score from 0 up to Double.MAX_VALUE.
             */
            Tag(String id, String name, double weight)
            {
                this(id, name, weight, 0, Double.MAX_VALUE);
            }

            Tag(String id, String name, double weight, double minScore, double maxScore)
            {
                this.id = id;
                this.name = name;
                this.weight = weight;
                this.minScore = minScore;
                this.maxScore = maxScore;
            }

            @Override
            @NonNull
            public String toString()
            {
                return "{" +
                        "\"name\":" + this.name +
                        "," +
                        "\"weight\":" + this.weight +
                        "}";
            }
        }
    }

    /**
     * One result per definition that passed evaluation. score is the weighted average and
     * timeInterval is in seconds.
     */
    static class Attribute implements ISerializable
    {
        String id;
        String name;
        double score;
        UtilityRange.Interval timeInterval;

        Attribute(String id, String name, double score, UtilityRange.Interval timeInterval)
        {
            this.id = id;
            this.name = name;
            this.score = score;
            this.timeInterval = timeInterval;
        }

        @Override
        @NonNull
        public String toString()
        {
            return "{" +
                    "\"id\":" + this.id +
                    "," +
                    "\"name\":" + this.name +
                    "," +
                    "\"score\":" + this.score +
                    "," +
                    "\"timeInterval\":" + (this.timeInterval == null ? "null" : this.timeInterval.toString()) +
                    "}";
        }
    }

    /**
     * Register tag listener
     */
    private void registerTagListener()
    {
        weldaTorService.mainModule.tagManager.addListener(tagListener);
    }

    /**
     * Evaluation runs on the service handler. Definitions are downloaded when none are stored or
     * the last download is more than a day old, and the current tags are evaluated at once.
     */
    void start()
    {
        Logger.debug("ATTRIBUTE-MANAGER", "Starting AttributeManager...");

        this.handler = weldaTorService.getHandler();
        this.state = ManagerState.STARTED;

        this.registerTagListener();

        requestDefinitionsIfExpired();
        evaluateAttributes(weldaTorService.mainModule.tagManager.getTags());

        Logger.debug("ATTRIBUTE-MANAGER", "Started AttributeManager!");
    }

    /**
     * A failed download leaves the stored definitions and the timestamp as they are, so the next
     * start retries.
     */
    private void requestDefinitionsIfExpired()
    {
        if(definitionListStore.get() != null && System.currentTimeMillis() - definitionLastUpdateStore.get() <= ONE_DAY_MILLIS)
            return;

        Logger.debug("ATTRIBUTE-MANAGER", "Requesting attribute definition list...");

        final ApiClient apiClient = weldaTorService.mainModule.apiClient;
        apiClient.performCallback(((ApiClient.IOperationsApi) apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS)).getAttributeDefinitionList(), response -> {
            if(response.isSuccess() && response.body != null)
            {
                Set<AttributeDefinition> definitionList = response.body.extractBusinessView();
                Logger.debug("ATTRIBUTE-MANAGER", "Attribute definition list downloaded correctly: " + definitionList);

                definitionListStore.set(definitionList);
                definitionLastUpdateStore.set(System.currentTimeMillis());

                evaluateAttributes(weldaTorService.mainModule.tagManager.getTags());
            }
            else
            {
                Logger.error("ATTRIBUTE-MANAGER", "Error occurred during attribute definition list download, error: " + response.status.statusCode.name());
            }
        });
    }

    void stop()
    {
        Logger.debug("ATTRIBUTE-MANAGER", "Stopping AttributeManager...");

        this.state = ManagerState.STOPPED;

        weldaTorService.mainModule.tagManager.removeListener(tagListener);

        Logger.debug("ATTRIBUTE-MANAGER", "Stopped AttributeManager!");
    }

    /**
     * Stored by class name in a HashSet, so adding the same class twice keeps one entry.
     */
    void addCallbackClass(@NonNull Class<? extends WeldaTor.IAttributesListener> callbackClass)
    {
        HashSet<String> set = this.callbackClassStore.get();
        set.add(callbackClass.getName());
        this.callbackClassStore.set(set);
    }

    /**
     * Removing a class that was never added leaves the set unchanged.
     */
    void removeCallbackClass(@NonNull Class<?> callbackClass)
    {
        HashSet<String> set = this.callbackClassStore.get();
        set.remove(callbackClass.getName());
        this.callbackClassStore.set(set);
    }

    /**
     * Returns one status per definition, true when an evaluated attribute has the same id. Returns
     * null when no definitions are stored. With no stored attribute list, every status is false.
     */
    ArraySet<WeldaTor.AttributeStatus> getAttributeStatuses()
    {
        Set<AttributeDefinition> definitionList = this.definitionListStore.get();
        if(definitionList == null)
            return null;

        Set<Attribute> attributeList = this.attributeListStore.get();

        ArraySet<WeldaTor.AttributeStatus> attributeStatusList = new ArraySet<>();
        for(AttributeDefinition definition : definitionList)
        {
            boolean status = false;

            if(attributeList != null)
            {
                // The labeled block lets the inner loop stop at the first match.
                findAttribute:
                {
                    for(Attribute a : attributeList)
                    {
                        if(definition.id.equals(a.id))
                        {
                            status = true;
                            break findAttribute;
                        }
                    }
                }
            }

            attributeStatusList.add(new WeldaTor.AttributeStatus(definition.id, definition.name, status));
        }

        return attributeStatusList;
    }

    private enum ManagerState
    {
        STARTED, STOPPED
    }
}
