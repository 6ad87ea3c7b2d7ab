/*
 * Groups timed visits to one LOIArea under a numeric id, and lets callers add, query, total and
 * prune those visits. Each visit is a LOIVisitClusterObject holding start, end and offset times in
 * seconds. addVisit keeps at most one visit per start time and prefers the one that ends later.
 * The ranged getVisits returns new clipped copies, not the stored objects. deleteOldVisits drops
 * visits whose end is older than a given number of days. Ids come from a counter persisted in
 * PreferenceStore.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class LOIVisitCluster implements ISerializable {

    private static final String TAG = "LOI-MANAGER-VISIT-CLUSTER ";

    /**
     * Preference key that holds the last id handed out by generateId.
     */
    private static final String LAST_ID_STORAGE_KEY = "com.weldator.loi.last_id.v1";

    private final long id;
    private final LOIArea area;
    /**
     * LOIVisitClusterObject does not override equals or hashCode, so the set matches entries by
     * identity. Entries with the same start time are collapsed in addVisit instead.
     */
    private final Set<LOIVisitClusterObject> visits;

    LOIVisitCluster(long id, LOIArea area) {
        this.id = id;
        this.area = area;
        this.visits = new ArraySet<>();
    }

    LOIVisitCluster(LOIArea area) {
        this(generateId(), area);
    }

    /**
     * Reads the stored id, adds one and wraps modulo 10000, so ids cycle through 0 to 9999. For
     * example, a stored 9999 yields 0, and ids repeat after 10000 calls. Being synchronized on the
     * class stops two callers in one process from getting the same value.
     */
    static synchronized long generateId() {
        long id = (PreferenceStore.getLong(LAST_ID_STORAGE_KEY) + 1) % 10000;
        PreferenceStore.putLong(LAST_ID_STORAGE_KEY, id);
        return id;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "\"id\":" + id + "," +
                "\"visits\":" + visits.size() + "," +
                "\"area\":" + area.toString() +
                "}";
    }

    void addVisit(LOIVisitClusterObject candidateVisitToAdd) {
        // Setting the offset back to the start means stored visits have offset equal to start,
        // which getVisitsDuration and the range check in getVisits rely on.
        candidateVisitToAdd.resetTimestampOffset();
        LOIVisitClusterObject savedVisit = null;
        for (LOIVisitClusterObject v : visits) {
            if (v.getTimestampStart() == candidateVisitToAdd.getTimestampStart()) {
                savedVisit = v;
                break;
            }
        }

        if (savedVisit != null) { //There is already a visit with the same timestamp

            //replace existing if the duration is higher
            if (savedVisit.getTimestampEnd() < candidateVisitToAdd.getTimestampEnd()) {
                visits.remove(savedVisit);
                visits.add(candidateVisitToAdd);
            }

        } else {
            visits.add(candidateVisitToAdd);
        }

    }

    void addVisits(Set<LOIVisitClusterObject> visitsToAdd) {
        for (LOIVisitClusterObject visitClusterObject: visitsToAdd) {
            addVisit(visitClusterObject);
        }
    }

    Set<LOIVisitClusterObject> getVisits() {
        return visits;
    }

    /**
     * The overlap test uses the offset while the clipping uses the start, and the copies get
     * offset equal to their clipped start. For example, a visit from 100 to 500 queried for 200 to
     * 300 comes back as 200 to 300 with offset 200. A visit ending exactly at fromTimestamp is
     * excluded.
     */
    Set<LOIVisitClusterObject> getVisits(long fromTimestamp, long toTimestamp) {

        Set<LOIVisitClusterObject> visitsBetweenDates = new ArraySet<>();

        for (LOIVisitClusterObject visit : visits) {

            if (visit.getTimestampOffset() < toTimestamp && visit.getTimestampEnd() > fromTimestamp) { // The visit is included into the time range

                long cutStartTimestamp = visit.getTimestampStart();

                if (cutStartTimestamp < fromTimestamp)
                    cutStartTimestamp = fromTimestamp;

                long cutEndTimestamp = visit.getTimestampEnd();

                if (cutEndTimestamp > toTimestamp)
                    cutEndTimestamp = toTimestamp;


                visitsBetweenDates.add(new LOIVisitClusterObject(cutStartTimestamp, cutEndTimestamp, cutStartTimestamp));
            }

        }

        return visitsBetweenDates;
    }

    LOIArea getArea() {
        return area;
    }

    /**
     * Sums end minus offset for each visit, so the result is in seconds as a float, whatever the
     * local name says.
     */
    float getVisitsDuration() {
        float hours = 0;
        for (LOIVisitClusterObject clusterVisit: this.visits) {
            hours += clusterVisit.getTimestampEnd() - clusterVisit.getTimestampOffset();
        }
        return hours;
    }

    /**
     * The threshold is now in seconds minus maxDaysOld days. With maxDaysOld 1, visits ending more
     * than 86400 seconds ago are removed. The iterator's remove avoids modifying the set while
     * looping. Returns the number of visits left.
     */
    int deleteOldVisits(int maxDaysOld) {

        Iterator<LOIVisitClusterObject> it = visits.iterator();

        while (it.hasNext()) {
            LOIVisitClusterObject visit = it.next();

            long now = TimeFormatter.currentAdjustedMillis();
            long timestampThreshold = TimeUnit.MILLISECONDS.toSeconds(now) - TimeUnit.DAYS.toSeconds(maxDaysOld);

            if (visit.getTimestampEnd() < timestampThreshold) {
                Logger.debug(TAG, "Removing visit whit timestamp end: " + visit.getTimestampEnd() + ", oldness threshold timestamp: " + timestampThreshold);

                it.remove();
            }
        }

        return visits.size();
    }

    long getId() {
        return id;
    }

    static class LOIVisitClusterObject implements ISerializable {
        final long timestampStartSeconds;
        final long timestampEndSeconds;
        /**
         * The only mutable field, and only resetTimestampOffset changes it.
         */
        long timestampOffsetSeconds;

        LOIVisitClusterObject(long timestampStartSeconds, long timestampEndSeconds, long timestampOffsetSeconds) {
            this.timestampStartSeconds = timestampStartSeconds;
            this.timestampEndSeconds = timestampEndSeconds;
            this.timestampOffsetSeconds = timestampOffsetSeconds;
        }

        long getTimestampStart() {
            return timestampStartSeconds;
        }

        long getTimestampEnd() {
            return timestampEndSeconds;
        }

        long getTimestampOffset() {
            return timestampOffsetSeconds;
        }

        void resetTimestampOffset() {
            this.timestampOffsetSeconds = this.timestampStartSeconds;
        }

        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "\"timestampStartSeconds\":" + timestampStartSeconds + "," +
                    "\"timestampEndSeconds\":" + timestampEndSeconds + "," +
                    "\"timestampOffsetSeconds\":" + timestampOffsetSeconds +
                    "}";
        }
    }

}
