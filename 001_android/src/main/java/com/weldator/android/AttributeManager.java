/*
 * Turns the tag list computed by the tag manager into a set of scored attributes, persists it, and
 * tells registered callback classes when the set of attribute ids changes. Each tag-list
 * recalculation reaches tagListener, which posts evaluateAttributes onto handler. That pass scores
 * every stored definition against the tags, writes the result to attributeListStore and calls
 * notifyAttributeListeners. Notification compares the new set with lastNotifiedListStore and, if
 * they differ, instantiates each class name kept in callbackClassListStore and passes it the
 * states from buildAttributeStates. The lists live in persistent stores and are reread on each use
 * instead of being cached in fields.
 */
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

class AttributeManager {

    private static final String TAG = "ATTRIBUTE-MANAGER";
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Not assigned by the constructor, yet evaluateAttributes posts its work here, so it must be
     * set before the first tag list arrives; all evaluation then runs on this handler's thread.
     */
    Handler handler;

    private final WeldaTorService service;

    /**
     * Each store reads and writes under its own fixed key, so changing a key leaves the data saved
     * under the old key unread.
     */
    private final PersistentObjectMap.PersistentObject<Set<AttributeDefinition>> definitionListStore;
    private final PersistentObjectMap.PersistentObjectWithDefault<Long> definitionLastUpdateStore;
    private final PersistentObjectMap.PersistentObject<Set<Attribute>> attributeListStore;
    private final PersistentObjectMap.PersistentObject<Set<Attribute>> lastNotifiedListStore;
    private final PersistentObjectMap.PersistentObjectWithDefault<HashSet<String>> callbackClassListStore;

    private enum AttributeManagerState {
        STARTED,
        STOPPED
    }

    private AttributeManagerState state = AttributeManagerState.STOPPED;


    AttributeManager(WeldaTorService service) {
        this.service = service;

        lastNotifiedListStore = new PersistentObjectMap.PersistentObject<>(new TypeToken<Set<Attribute>>() {}, "com.weldator.attributes.last_notified_list.v2");
        attributeListStore = new PersistentObjectMap.PersistentObject<>(new TypeToken<Set<Attribute>>() {}, "com.weldator.attributes.list.v2");
        definitionListStore = new PersistentObjectMap.PersistentObject<>(new TypeToken<Set<AttributeDefinition>>() {}, "com.weldator.engine.attribute.definition_list.v2");
        definitionLastUpdateStore = new PersistentObjectMap.PersistentObjectWithDefault<>(new TypeToken<Long>() {}, "com.weldator.attribute.definition_list_last_update.v2", 0L);
        callbackClassListStore = new PersistentObjectMap.PersistentObjectWithDefault<>(new TypeToken<HashSet<String>>() {}, "com.weldator.attributes.callback_class_list.v2", new HashSet<>());

        Set<Attribute> attributeList = attributeListStore.getValue();
        if(attributeList != null) {
            Logger.info(TAG, "Loaded attribute list from storage " + attributeList);
        }
        else {
            Logger.info(TAG, "Attribute list NOT found in storage");
        }

        Set<AttributeDefinition> attributeDefinitionList = definitionListStore.getValue();
        if(attributeDefinitionList != null) {
            Logger.info(TAG, "Loaded attribute definition list from storage " + attributeDefinitionList);
        }
        else {
            Logger.info(TAG, "Attribute definition list NOT found in storage");
        }

        long listLastUpdate = definitionLastUpdateStore.getValue();
        // Zero is the store's default and means no update time has been saved.
        if(listLastUpdate != 0) {
            Logger.info(TAG, "Attribute definition list last update is " + new Date(listLastUpdate));
        }
    }

    /**
     * Only forwards the list; evaluateAttributes moves the actual work onto handler, whatever
     * thread the tag manager reports from.
     */
    private final TagManager.TagListener tagListener = tagList -> {
        Logger.info(TAG, "Tag list recalculated, need to evaluate attribute definition list");
        evaluateAttributes(tagList);
    };

    /**
     * Each definition is scored as a weighted mean. Every listed tag found in tagList adds its
     * weight to weightsSum, but only a tag whose validity period intersects the last
     * timeWindowSeconds and whose score lies within the tag's minScore..maxScore adds score times
     * weight to scoresSum. Example: tag A with weight 2 and score 0.9 inside the window, plus tag
     * B with weight 1 and score 0.3 outside it, gives 1.8 / 3 = 0.6, kept if the definition's
     * minScore is at most 0.6.
     */
    private void evaluateAttributes(@Nullable Set<TagManager.Tag> tagList) {
        handler.post(() -> {

            Set<AttributeDefinition> attributeDefinitionList = definitionListStore.getValue();
            // A null input clears the stored list while an empty one stores an empty set; none of
            // these early returns notifies listeners, so callbacks keep the last set they were
            // given.
            if(attributeDefinitionList == null) {
                Logger.info(TAG, "Attribute definition list is null, unable to evaluating attributes");
                attributeListStore.clear();
                return;
            }
            else if (attributeDefinitionList.isEmpty()) {
                Logger.info(TAG, "Attribute definition list is empty, unable to evaluating attributes");
                attributeListStore.setValue(new ArraySet<>());
                return;
            }

            if(tagList == null) {
                Logger.info(TAG, "Tag list is null, unable to evaluating attributes");
                attributeListStore.clear();
                return;
            }

            if(tagList.isEmpty()) {
                Logger.info(TAG, "Tag list is empty, unable to evaluating attributes");
                attributeListStore.setValue(new ArraySet<>());
                return;
            }

            Logger.info(TAG, "Evaluating attribute definition list...");

            Set<Attribute> attributeList = new ArraySet<>();
            // The window is built in epoch seconds and compared against each tag's validityPeriod
            // through doesIntersectInterval.
            long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            for(AttributeDefinition definition : attributeDefinitionList) {

                double scoresSum = 0;
                double weightsSum = 0;
                double timeIntervalStart = currentTimeSeconds - definition.timeWindowSeconds;
                double timeIntervalEnd = currentTimeSeconds;
                // This interval stays the original window for every intersection check below; only
                // the start and end doubles widen as tags contribute.
                UtilityRange.Interval timeInterval = new UtilityRange.Interval(new UtilityRange.Duration(timeIntervalStart), new UtilityRange.Duration(timeIntervalEnd));

                for(AttributeDefinition.Tag definitionTag : definition.tagList) {

                    TagManager.Tag calculatedTag = null;

                    // Linear lookup by id; the first tag with a matching id is used, so later tags
                    // with the same id are ignored.
                    for(TagManager.Tag t : tagList) {
                        if(definitionTag.id.equals(t.id)) {
                            calculatedTag = t;
                            break;
                        }
                    }

                    if(calculatedTag == null)
                        continue;

                    // The weight counts even when the tag is then skipped as stale or out of
                    // range, which lowers the aggregate instead of leaving the tag out.
                    weightsSum += definitionTag.weight;

                    if(calculatedTag.validityPeriod == null || !timeInterval.doesIntersectInterval(calculatedTag.validityPeriod))
                        continue;

                    if(calculatedTag.score >= definitionTag.minScore && calculatedTag.score <= definitionTag.maxScore) {
                        scoresSum += calculatedTag.score * definitionTag.weight;
                        // The reported interval widens to cover each contributing tag's validity
                        // period, e.g. a window of 1000..4600 with a tag valid from 800 to 5000
                        // becomes 800..5000.
                        if(calculatedTag.validityPeriod.from.duration < timeIntervalStart)
                            timeIntervalStart = calculatedTag.validityPeriod.from.duration;
                        if(calculatedTag.validityPeriod.to.duration > timeIntervalEnd)
                            timeIntervalEnd = calculatedTag.validityPeriod.to.duration;
                    }
                }

                // A definition whose tags are all absent from tagList has weightsSum 0 and is
                // scored 0 instead of dividing by zero.
                double aggregatedScore = weightsSum == 0 ? 0 : scoresSum / weightsSum;

                // A zero aggregate is never kept, even when the definition's minScore is 0 or
                // below.
                if(aggregatedScore != 0 && aggregatedScore >= definition.minScore) {
                    timeInterval = new UtilityRange.Interval(new UtilityRange.Duration(timeIntervalStart), new UtilityRange.Duration(timeIntervalEnd));
                    attributeList.add(new Attribute(definition.id, definition.name, aggregatedScore, timeInterval));
                }
            }

            // The whole set is replaced on each pass, so attributes that no longer qualify drop
            // out of storage.
            attributeListStore.setValue(attributeList);
            notifyAttributeListeners();
            Logger.info(TAG, "Stored attribute list: " + attributeList);
        });
    }

    private void unregisterTagListener() {
        service.engine.tagManager.removeTagListener(tagListener);
    }

    /**
     * Notifies only on an id-level change: with equal sizes and every previous id still present
     * the method returns, so changes in score or interval alone are not reported. A null previous
     * list or a size difference counts as changed.
     */
    private void notifyAttributeListeners() {
        Set<Attribute> inList = lastNotifiedListStore.getValue();
        Set<Attribute> outList = attributeListStore.getValue();

        if(outList == null)
            return;

        if(inList != null && inList.size() == outList.size()) {
            boolean listIsDifferent = false;

            for(Attribute inAtt : inList) {
                boolean inListButNotOutList = true;

                for(Attribute outAtt : outList) {
                    if(inAtt.id.equals(outAtt.id)) {
                        inListButNotOutList = false;
                        break;
                    }
                }

                if(inListButNotOutList) {
                    listIsDifferent = true;
                    break;
                }
            }

            if(!listIsDifferent)
                return;
        }

        // Saved before the callbacks run, so a callback that throws does not get the same change
        // reported again on the next pass.
        lastNotifiedListStore.setValue(outList);

        // Each name is resolved to an instance on every notification; an unresolved name is
        // skipped, and any error is logged so the remaining callbacks still run.
        for(String callbackClassName : callbackClassListStore.getValue()) {
            try {
                WeldaTor.IAttributesListener attributesListener =
                        new CallbackResolver(TAG).resolve(callbackClassName, WeldaTor.IAttributesListener.class);

                if(attributesListener == null)
                    continue;

                // Rebuilt from the stores for each callback; a null result, meaning no stored
                // definitions, skips that callback.
                ArraySet<WeldaTor.AttributeState> attributeStates = buildAttributeStates();

                if(attributeStates == null)
                    continue;

                attributesListener.onAttributeListChanged(service.getContext(), attributeStates);
            }
            catch (Throwable e) {
                Logger.error(TAG, "Unable to instantiate callback class, error: " + e.getMessage());
            }
        }
    }

    /**
     * Removing tagListener stops later recalculations from triggering evaluation; an evaluation
     * already posted to handler still runs.
     */
    void stop() {
        Logger.info(TAG, "Stopping AttributeManager...");
        state = AttributeManagerState.STOPPED;
        unregisterTagListener();
        Logger.info(TAG, "Stopped AttributeManager!");
    }

    /**
     * Only the class name is persisted, later resolved by CallbackResolver; a name already in the
     * set is not added twice.
     */
    void addCallback(@NonNull Class<? extends WeldaTor.IAttributesListener> cls) {
        HashSet<String> callbackClassList = callbackClassListStore.getValue();
        callbackClassList.add(cls.getName());
        callbackClassListStore.setValue(callbackClassList);
    }

    /**
     * Removes by name; removing an unregistered class writes back the unchanged set.
     */
    void removeCallback(@NonNull Class<?> cls) {
        HashSet<String> callbackClassList = callbackClassListStore.getValue();
        callbackClassList.remove(cls.getName());
        callbackClassListStore.setValue(callbackClassList);
    }

    /**
     * Returns one state for every stored definition, enabled when a stored attribute has the same
     * id, so unmet definitions are reported as disabled; returns null when no definition list is
     * stored.
     */
    ArraySet<WeldaTor.AttributeState> buildAttributeStates() {
        Set<AttributeDefinition> attributeDefinitionList = definitionListStore.getValue();

        if(attributeDefinitionList == null)
            return null;

        Set<Attribute> attributeList = attributeListStore.getValue();

        ArraySet<WeldaTor.AttributeState> attributeStateList = new ArraySet<>();

        for(AttributeDefinition definition : attributeDefinitionList) {
            boolean attributeEnabled = false;

            if(attributeList != null) {
                for(Attribute attr : attributeList) {
                    if(definition.id.equals(attr.id)) {
                        attributeEnabled = true;
                        break;
                    }
                }
            }

            attributeStateList.add(new WeldaTor.AttributeState(
                    definition.id, definition.name, attributeEnabled
            ));
        }

        return attributeStateList;
    }

    /**
     * A stored rule: the tags it weighs, the look-back window in seconds and the minimum aggregate
     * needed to produce an Attribute.
     */
    static class AttributeDefinition implements ISerializable {

        String id;
        String name;
        long timeWindowSeconds;
        double minScore;
        ArraySet<Tag> tagList;

        AttributeDefinition(String id, String name, long timeWindowSeconds, double minScore) {
            this.id = id;
            this.name = name;
            this.timeWindowSeconds = timeWindowSeconds;
            this.minScore = minScore;
            this.tagList = new ArraySet<>();
        }

        void addTag(Tag tag) {
            tagList.add(tag);
        }

        static class Tag implements ISerializable {

            final String id;
            final String name;
            final double weight;
            final double minScore;
            final double maxScore;

            /**
             * Defaults the accepted range to 0 through Double.MAX_VALUE, so any non-negative score
             * counts.
             */
            Tag(String id, String name, double weight) {
                this(id, name, weight, 0, Double.MAX_VALUE);
            }

            Tag(String id, String name, double weight, double minScore, double maxScore) {
                this.id = id;
                this.name = name;
                this.weight = weight;
                this.minScore = minScore;
                this.maxScore = maxScore;
            }

            @NonNull
            @Override
            public String toString() {
                return "{" +
                        "\"name\":" + name +
                        ",\"weight\":" + weight +
                        "}";
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "\"id\":" + id +
                    ",\"name\":" + name +
                    ",\"timeWindowsSeconds\":" + timeWindowSeconds +
                    ",\"tagList\":" + (tagList == null? "null" : tagList.toString()) +
                    "}";
        }
    }

    static class Attribute implements ISerializable {

        String id;
        String name;
        double score;
        UtilityRange.Interval timeInterval;

        Attribute(String id, String name, double score, UtilityRange.Interval timeInterval) {
            this.id = id;
            this.name = name;
            this.score = score;
            this.timeInterval = timeInterval;
        }

        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "\"id\":" + id +
                    ",\"name\":" + name +
                    ",\"score\":" + score +
                    ",\"timeInterval\":" + (timeInterval == null? "null" : timeInterval.toString()) +
                    "}";
        }

    }

}
