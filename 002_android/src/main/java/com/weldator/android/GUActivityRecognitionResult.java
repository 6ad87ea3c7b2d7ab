/*
 * Holds one activity recognition update as an array of detected activities stamped with
 * boot-relative and wall-clock times, and reshapes their confidences so top-level types share a
 * chosen total and each parent's share is split among its child types. Results come from the
 * sensor receiver's converter, which normalizes them, or from getNoKnowledgeResult, which spreads
 * confidence evenly and pins the most probable type to UNKNOWN. The most probable activity is
 * either set explicitly or computed on demand from the array. PersistentView turns a result into a
 * plain serializable form and back, rebuilding the boot-relative time from the wall-clock age on
 * the way back.
 */
package com.weldator.android;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

final class GUActivityRecognitionResult implements ISerializable {

    long elapsedRealTime;
    final long time;
    final GUDetectedActivity[] activities;
    /**
     * Explicit most probable activity; when null, getMostProbable falls back to the highest
     * confidence found in activities.
     */
    GUDetectedActivity mostProbable;

    GUActivityRecognitionResult(long elapsedRealTime, long time, GUDetectedActivity[] activities) {
        // A timestamp later than the current boot-relative clock is logged as an error but still
        // stored unchanged.
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealTime > currentElapsedRealtime) {
            Logger.error("MOTION_ACTIVITY", String.format(
                    "Created GUActivityRecognitionResult with elapsedRealTime higher than SystemClock.elapsedRealtime(), %s > %s",
                    elapsedRealTime,
                    currentElapsedRealtime
            ));
        }
        this.elapsedRealTime = elapsedRealTime;
        this.time = time;
        this.activities = activities;
    }

    GUActivityRecognitionResult(long elapsedRealTime, long time, GUDetectedActivity activity) {
        this(elapsedRealTime, time, new GUDetectedActivity[]{activity});
    }

    /**
     * Collects each activity's type in array order, as input for
     * InternalMotionActivity.getNotChild.
     */
    private ManagerMotionActivity.InternalMotionActivity[] getTypes() {
        ManagerMotionActivity.InternalMotionActivity[] types = new ManagerMotionActivity.InternalMotionActivity[this.activities.length];

        for (int i = 0; i < types.length; i++) {
            types[i] = this.activities[i].type;
        }

        return types;
    }

    /**
     * Works over the same array in one loop: top-level (non-child) confidences are rescaled to sum
     * to totalConfidence, then each parent's new value is shared among its children in proportion
     * to their old values. With totalConfidence 1 and top-level values 30, 50, 20 the sum is 100
     * and they become 0.3, 0.5, 0.2; a parent at 0.5 with children at 40 and 60 gives them 0.2 and
     * 0.3. Children are written through get, which for a child absent from the array returns an
     * object that is not stored.
     */
    private static void normalize(GUActivityRecognitionResult result, double totalConfidence) {
        double notChildTotalConfidence = 0.0;
        for (GUDetectedActivity activity : result.activities) {
            if (!activity.type.isChild) {
                notChildTotalConfidence += activity.confidence;
            }
        }
        // With no top-level evidence at all, every top-level type gets an equal share, for example
        // 1/4 each for four of them, and each child gets its parent's share split evenly.
        if (notChildTotalConfidence == 0) {
            int noChildrenNumber = ManagerMotionActivity.InternalMotionActivity.getNotChild(result.getTypes()).length;
            for (GUDetectedActivity activity : result.activities) {

                if (!activity.type.isChild) {
                    activity.confidence = 1.0 / noChildrenNumber;
                }
                // The parent's confidence is assigned earlier in the same iteration, so its
                // children read the new value.
                if (activity.type.children != null) {
                    for (ManagerMotionActivity.InternalMotionActivity child : activity.type.children) {
                        result.get(child).confidence = activity.confidence / activity.type.children.length;
                    }
                }
            }
        } else {
            for (GUDetectedActivity activity : result.activities) {
                if (!activity.type.isChild) {
                    // Dividing by sum/total equals multiplying by total/sum, so the top-level
                    // values end up summing to totalConfidence.
                    activity.confidence = activity.confidence / (notChildTotalConfidence / totalConfidence);
                }
                if (activity.type.children != null) {
                    // A parent rescaled to zero forces every one of its children to zero.
                    if (activity.confidence == 0.0) {
                        for (ManagerMotionActivity.InternalMotionActivity child : activity.type.children) {
                            result.get(child).confidence = 0;
                        }
                    } else {
                        double childrenTotalConfidence = 0.0;
                        for (ManagerMotionActivity.InternalMotionActivity child : activity.type.children) {
                            childrenTotalConfidence += result.get(child).confidence;
                        }

                        // The parent has weight but its children had none to apportion, so the
                        // parent's value is split evenly among them instead.
                        if (childrenTotalConfidence == 0.0) {
                            Logger.error("MOTION_ACTIVITY", "parent confidence not zero but children total confidence equal to zero");
                            for (ManagerMotionActivity.InternalMotionActivity child : activity.type.children) {
                                result.get(child).confidence = activity.confidence / activity.type.children.length;
                            }
                        } else {
                            for (ManagerMotionActivity.InternalMotionActivity child : activity.type.children) {
                                // Each child keeps its fraction of the children total, scaled so
                                // the children together equal the parent's confidence.
                                result.get(child).confidence = result.get(child).confidence / (childrenTotalConfidence / activity.confidence);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds activities with no evidence: each top-level type gets 1/n, where n is the number of
     * top-level types, and each child gets that divided by its parent's child count. With four
     * top-level types, a child of a parent with two children gets 0.25 / 2 = 0.125.
     */
    static GUDetectedActivity[] getEqualConfidenceActivities(
            ManagerMotionActivity.InternalMotionActivity[] types,
            long elapsedRealtimeMillis,
            long time
    ) {
        GUDetectedActivity[] equalActivities = new GUDetectedActivity[types.length];
        int notChildNumber = ManagerMotionActivity.InternalMotionActivity.getNotChild(types).length;
        for (int i = 0; i < types.length; i++) {
            ManagerMotionActivity.InternalMotionActivity type = types[i];
            double confidence = 1.0 / notChildNumber;
            if (type.isChild) {
                confidence /= type.getParent().children.length;
            }
            equalActivities[i] = new GUDetectedActivity(
                    type,
                    confidence,
                    elapsedRealtimeMillis,
                    time
            );
        }
        return equalActivities;
    }

    /**
     * Equal confidences plus an explicit UNKNOWN at 1.0, so getMostProbable reports UNKNOWN rather
     * than whichever equal-share entry comes first.
     */
    static GUActivityRecognitionResult getNoKnowledgeResult(
            ManagerMotionActivity.InternalMotionActivity[] types,
            long elapsedRealtimeMillis,
            long time
    ) {
        GUActivityRecognitionResult result = new GUActivityRecognitionResult(
                elapsedRealtimeMillis,
                time,
                GUActivityRecognitionResult.getEqualConfidenceActivities(
                        types,
                        elapsedRealtimeMillis,
                        time
                )
        );
        result.setMostProbable(new GUDetectedActivity(
                ManagerMotionActivity.InternalMotionActivity.UNKNOWN,
                1.0,
                elapsedRealtimeMillis,
                time
        ));
        return result;
    }

    /**
     * Scans every entry, children included, skipping nulls; the strict greater-than keeps the
     * first of tied values. When the array is empty or nothing exceeds 0.0, a new UNKNOWN with
     * confidence 0 and zero timestamps is returned, so the result is never null.
     */
    static GUDetectedActivity getHighestConfidenceActivity(GUDetectedActivity[] activities) {
        double maxConfidence = 0.0;
        GUDetectedActivity mostProbable = new GUDetectedActivity(ManagerMotionActivity.InternalMotionActivity.UNKNOWN, 0.0, 0, 0);

        for (GUDetectedActivity activity : activities) {
            if (activity != null) {
                if (activity.confidence > maxConfidence) {
                    maxConfidence = activity.confidence;
                    mostProbable = activity;
                }
            }
        }

        return mostProbable;
    }

    /**
     * Looks up by type; a missing type yields a new zero-confidence activity stamped with this
     * result's times, which is not added to activities.
     */
    GUDetectedActivity get(ManagerMotionActivity.InternalMotionActivity type) {
        GUDetectedActivity activity = GUDetectedActivity.selectFromList(this.activities, type);
        if (activity == null) {
            return new GUDetectedActivity(type, 0, this.elapsedRealTime, this.time);
        }
        return activity;
    }

    GUDetectedActivity getMostProbable() {
        return this.mostProbable != null ? this.mostProbable : GUActivityRecognitionResult.getHighestConfidenceActivity(this.activities);
    }

    void normalize(double totalConfidence) {
        GUActivityRecognitionResult.normalize(this, totalConfidence);
    }

    /**
     * Compares the most probable wall-clock detection time with now and fails only when it is more
     * than 10000 ms (10 s) ahead; any past time passes.
     */
    boolean checkIntegrityOfMostProbable() {
        long systemTimeMillis = System.currentTimeMillis();
        long detectionTimeMillis = this.getMostProbable().detectionTime;

        if (detectionTimeMillis > systemTimeMillis + 10000) {
            Logger.error("MOTION_ACTIVITY",
                    String.format("Integrity check of most probable fail because time is higher than system time, detectionTimeMillis: %s, systemTimeMillis: %s", detectionTimeMillis, systemTimeMillis));
            return false;
        }
        return true;
    }

    void setMostProbable(GUDetectedActivity mostProbable) {
        this.mostProbable = mostProbable;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Emits JSON-like text in which eTs is the boot-relative time.
        builder.append("{ \"eTs\" : ").append(this.elapsedRealTime).append(",");
        builder.append("\"mostProbable\" : ").append(this.getMostProbable().toString()).append(",");
        builder.append("\"activities\" : [");
        for (GUDetectedActivity activity : this.activities) {
            builder.append("{").append("\"type\" : ").append("\"").append(activity.type).append("\", \"confidence\" : ").append(activity.confidence).append("},");
        }
        // Every entry adds a trailing comma, so the last one is removed before closing; an empty
        // array stays as [].
        if (this.activities.length > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append("]}");
        return builder.toString();
    }

    String getShortDescription() {
        StringBuilder builder = new StringBuilder();
        for (GUDetectedActivity activity :
                this.activities) {
            builder.append(activity.type.name()).append("=").append(activity.confidence).append(",");
        }
        // delete last comma
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Flat copy of a result for serialization, holding activities as a list of their own
     * persistent views.
     */
    static class PersistentView implements ISerializable {

        long elapsedRealTime;
        long time;
        List<GUDetectedActivity.PersistentView> activities = new ArrayList<>();
        GUDetectedActivity.PersistentView mostProbable;

        private PersistentView() {
        }

        static PersistentView fromModel(GUActivityRecognitionResult model) {
            PersistentView persistentView = new PersistentView();
            persistentView.elapsedRealTime = model.elapsedRealTime;
            persistentView.time = model.time;
            // Reads the explicit field, not getMostProbable, so a computed fallback is not
            // persisted.
            persistentView.mostProbable = GUDetectedActivity.PersistentView.fromModel(model.mostProbable);
            persistentView.activities = new ArrayList<>();
            for (int i = 0; i < model.activities.length; i++) {
                persistentView.activities.add(GUDetectedActivity.PersistentView.fromModel(model.activities[i]));
            }
            return persistentView;
        }

        GUActivityRecognitionResult toModel() {
            // Boot-relative time does not survive a reboot, so it is rebuilt from the wall-clock
            // time before the model is created.
            this.resetElapsedRealTime();
            GUDetectedActivity[] activities = new GUDetectedActivity[this.activities.size()];
            for (int i = 0; i < this.activities.size(); i++) {
                // An element's toModel returns null for an unknown type name, so this array can
                // hold nulls; getHighestConfidenceActivity skips them.
                activities[i] = this.activities.get(i).toModel();
            }
            GUActivityRecognitionResult model = new GUActivityRecognitionResult(this.elapsedRealTime, this.time, activities);
            model.mostProbable = this.mostProbable.toModel();
            return model;
        }

        /**
         * Sets elapsedRealTime to the current time since boot minus the wall-clock age of the
         * detection. Detected 5000 ms ago with elapsedRealtime now at 100000 gives 95000. A
         * detection time in the future is logged and treated as age 0.
         */
        void resetElapsedRealTime() {

            long elapsedTimeSinceDetection = System.currentTimeMillis() - this.time;
            if (elapsedTimeSinceDetection < 0) {
                // Any failure while serializing for the log is swallowed so the rebase still
                // happens.
                try {
                    Gson g = new Gson();
                    Logger.error("MOTION_ACTIVITY", "negative elapsedTimeSinceDetection: " + g.toJson(this));
                } catch (Exception done) {
                }

                elapsedTimeSinceDetection = 0;
            }
            this.elapsedRealTime = SystemClock.elapsedRealtime() - elapsedTimeSinceDetection;
        }
    }
}
