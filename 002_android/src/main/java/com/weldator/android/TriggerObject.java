/*
 * Models location triggers. Each trigger owns one or more circular areas, each area holds enter or
 * exit transitions, and an optional period limits when those transitions may fire. Each new
 * trigger takes the next sequence number from PreferenceStore as its ID. For each confirmed
 * position, the subclass's isTriggeredWithPosition recomputes the area's inside/outside status,
 * rearms or latches each transition and checks time windows and dwell time. extractAnalyticsView
 * then reports the first latched transition. Area status, its change time and transition flags
 * persist between calls, and a position older than the last status change yields a dwell of zero.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.weldator.android.WeldaTor.GeoPoint;
import com.weldator.android.WeldaTor.Trigger;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

abstract class TriggerObject implements ISerializable {

    private static final String TAG = "TRIGGER-OBJECT";

    /**
     * Preference key for the last ID handed out, shared by every trigger instance.
     */
    private static final String LAST_ID_STORAGE_KEY = "com.weldator.triggers.last_id.v1";
    private final int id;
    private final Type type;
    private final String customId;
    private final String callbackClass;
    @Nullable private final String name;
    @Nullable private final UtilityRange.Period period;
    /**
     * Kept as a set. TriggerSimple evaluates only the first element its iterator returns.
     */
    @NonNull private final ArraySet<Area> areas;

    private TriggerObject(@Nullable String name,
                          Type type,
                          String customId,
                          String callbackClass,
                          @Nullable UtilityRange.Period period, Area... areas) {
        // The ID is assigned at construction, so every new instance takes the next sequence
        // number, even one describing an existing geofence.
        this.id = generateId();
        this.type = type;
        this.customId = customId;
        this.callbackClass = callbackClass;
        this.name = name;
        this.areas = new ArraySet<>();
        this.areas.addAll(Arrays.asList(areas));
        this.period = period;
    }

    //IDs start from 1024 when no lower stored ID is found under LAST_ID_STORAGE_KEY
    private static synchronized int generateId() {
        // Read, bump and store run under the class lock, so two threads in one process cannot get
        // the same ID. Example: a stored 0 is raised to 1024, so this returns and stores 1025, and
        // the next call returns 1026.
        int seqNum = PreferenceStore.getInt(LAST_ID_STORAGE_KEY);
        if (seqNum < 1024) {
            seqNum = 1024;
        }
        Logger.debug(TAG, "Seq num found: " + seqNum + ", after module: " + (seqNum % Integer.MAX_VALUE));
        // A stored Integer.MAX_VALUE gives 0 here and returns 1. The next call lifts 1 back to
        // 1024 and restarts at 1025, so the counter never overflows.
        seqNum = (seqNum % Integer.MAX_VALUE) + 1;
        PreferenceStore.putInt(LAST_ID_STORAGE_KEY, seqNum);
        Logger.debug(TAG, "Generated ID: " + seqNum);
        return seqNum;
    }

    /**
     * Called once per confirmed position. TriggerSimple updates area and transition state and
     * returns true when at least one transition fired during the call.
     */
    abstract boolean isTriggeredWithPosition(Position position);

    @NonNull
    @Override
    public String toString() {
        // Log representation. Period and areas contribute their own toString output.
        return "{" +
                "\"id\":" + id +
                ",\"customId\":" + customId +
                ",\"type\":" + type.name() +
                ",\"callbackClass\":" + callbackClass +
                ",\"name\":" + name +
                ",\"period\":" + (period == null ? "null" : period.toString()) +
                ",\"areas\":" + areas.toString() +
                '}';
    }

    /**
     * Walks areas and their transitions in set iteration order and returns a snapshot of the first
     * transition whose triggered flag is set, or null when none is latched. ENTER maps to INSIDE
     * and EXIT to OUTSIDE. The snapshot carries the dwell time and date stored when that
     * transition last fired.
     */
    Trigger extractAnalyticsView() {
        Trigger trigger = null;

        for (Area area : areas) {
            for (Transition transition : area.getTransitions()) {
                if (transition.isTriggered()) {
                    trigger = new Trigger(this.getId(),
                            this.getCustomId(),
                            this.getName(),
                            new Trigger.TriggerArea(area.radius, area.center == null ? null : new GeoPoint(area.center.latitude, area.center.longitude)),
                            new Trigger.TriggerTransition(transition.type == Transition.Type.ENTER ? Trigger.TriggerDirection.INSIDE : Trigger.TriggerDirection.OUTSIDE,
                                    transition.dwellTime,
                                    transition.lastTriggeredDate));
                    return trigger;
                }
            }
        }

        return trigger;
    }

    /**
     * Any missing part of the periodic definition means no restriction, so the result is false.
     * Otherwise the millisecond epoch becomes seconds, is turned into an offset relative to the
     * period via asOffset, and the result is true when the periodic interval does not contain it.
     */
    boolean isOutOfPeriodicity(long epoch) {
        if (this.period == null) {
            return false;
        }

        if (this.period.periodicInterval == null) {
            return false;
        }

        if (this.period.periodicInterval.period == null) {
            return false;
        }

        if (this.period.periodicInterval.offsets == null) {
            return false;
        }

        long secondsUTCTimeStamp = TimeUnit.MILLISECONDS.toSeconds(epoch);
        UtilityRange.Duration durationUTCTimeStampOffset = new UtilityRange.Duration(secondsUTCTimeStamp)
                .asOffset(this.period.periodicInterval.getPeriod());

        boolean result = !this.period.periodicInterval
                .doesContainValue(durationUTCTimeStampOffset);

        return result;
    }

    /**
     * A missing period or interval list means no limit (false). An existing but empty list returns
     * true, which blocks every transition. Otherwise the epoch in seconds is tested against the
     * intervals.
     */
    boolean isOutOfAllIntervals(long epoch) {
        if (this.period == null) {
            return false;
        }

        if (this.period.continuousIntervals == null) {
            return false;
        }

        if (this.period.continuousIntervals.isEmpty()) {
            return true;
        }

        boolean result = !this.period.continuousIntervals
                .intervalContaining(TimeUnit.MILLISECONDS.toSeconds(epoch));

        return result;
    }

    /**
     * Returns the latest end among the continuous intervals, in epoch milliseconds. Returns null
     * for no period, no list, an empty list, or when every end is at most zero. Ends are in
     * seconds and the cast drops the fraction, so 1000.9 s becomes 1000000 ms.
     */
    @Nullable Long getExpirationUTCDateMillis () {
        if (this.period == null) {
            return null;
        }

        if (this.period.continuousIntervals == null) {
            return null;
        }

        if (this.period.continuousIntervals.isEmpty()) {
            return null;
        }

        // Starting from zero means negative ends never win, and an all-nonpositive set reaches the
        // null case below.
        double maxUTCToDuration = 0.d;

        for (UtilityRange.Interval interval : this.period.continuousIntervals.getIntervals()) {
            maxUTCToDuration = Math.max(interval.to.duration, maxUTCToDuration);
        }

        if (maxUTCToDuration == 0.d) {
            return null;
        }

        return TimeUnit.SECONDS.toMillis((long)maxUTCToDuration);
    }

    String getCallbackClass() {
        return callbackClass;
    }

    Type getType() {
        return type;
    }

    String getCustomId() {
        return customId;
    }

    /**
     * Refreshes each area's status without evaluating transitions. lastStatusChange moves only for
     * areas whose status actually differs.
     */
    void updateAreasStatus(Position position) {
        for (Area area : areas) {
            Area.AreaStatus areaStatus = area.computeStatusWithPosition(position);
            area.updateStatus(areaStatus, position.confirmedAt);
        }
    }

    @NonNull
    ArraySet<Area> getAreas() {
        return areas;
    }

    int getId() {
        return id;
    }

    @Nullable
    String getName() {
        return name;
    }

    enum Type implements ISerializable {
        REMOTE_GEOFENCE, REMOTE_LOI_HOME, REMOTE_LOI_WORK, GEOFENCE, LOI_HOME, LOI_WORK,
    }

    /**
     * A location fix. confirmedAt is epoch milliseconds, as used by Date and by the dwell-time
     * arithmetic.
     */
    static class Position implements ISerializable {
        final double lat;
        final double lng;
        final long confirmedAt;

        Position(double lat, double lng, long confirmedAt) {
            this.lat = lat;
            this.lng = lng;
            this.confirmedAt = confirmedAt;
        }

        /**
         * Distance in the units of GeoPoint.distanceTo, which Area compares directly against its
         * radius.
         */
        float distanceTo(GeoPoint geoPoint) {
            GeoPoint location = new GeoPoint(lat, lng);
            return location.distanceTo(geoPoint);
        }

        float distanceTo(Position otherPosition) {
            GeoPoint location = new GeoPoint(lat, lng);
            GeoPoint other = new GeoPoint(otherPosition.lat, otherPosition.lng);
            return location.distanceTo(other);
        }

        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "\"lat\":" + lat +
                    ",\"lng\":" + lng +
                    ",\"confirmedAt\":" + new Date(confirmedAt) +
                    '}';
        }
    }

    /**
     * A circle with mutable status. Status starts as UNKNOWN, with lastStatusChange set to the
     * creation time.
     */
    static class Area implements ISerializable {

        /**
         * Used when no radius is given. It is in the same unit as Position.distanceTo.
         */
        private static final int DEFAULT_RADIUS = 40;
        @Nullable private final String name;
        private final double radius;
        @Nullable private GeoPoint center;
        private final ArraySet<Transition> transitions;

        private AreaStatus status;
        private Date lastStatusChange;

        Area(@Nullable String name, @Nullable GeoPoint center, double radius) {
            this.name = name;
            this.radius = radius;
            this.center = center;
            this.status = AreaStatus.UNKNOWN;
            this.lastStatusChange = new Date();
            this.transitions = new ArraySet<>();
        }

        Area(String name, @Nullable GeoPoint center) {
            this(name, center, DEFAULT_RADIUS);
        }

        Area(GeoPoint center) {
            this(null, center, DEFAULT_RADIUS);
        }

        /**
         * Two areas match when both centers exist, coordinates agree after truncation to eight
         * decimals and radii are exactly equal. A null area or null center gives false, and names
         * and transitions are ignored.
         */
        static boolean compareAreas(Area area1, Area area2) {
            if (area1 == null) {
                return false;
            }

            if (area1.center == null) {
                return false;
            }

            if (area2 == null) {
                return false;
            }

            if (area2.center == null) {
                return false;
            }

            double multiplier = 100000000d;

            // floor rounds toward negative infinity. For example, 45.123456789 becomes 45.12345678
            // and -1.234567891 becomes -1.2345679.
            double doubleLat1 = Math.floor(area1.center.latitude * multiplier) / multiplier;
            double doubleLat2 = Math.floor(area2.center.latitude * multiplier) / multiplier;

            boolean areLatitudeEqual = doubleLat1 == doubleLat2;

            double doubleLng1 = Math.floor(area1.center.longitude * multiplier) / multiplier;
            double doubleLng2 = Math.floor(area2.center.longitude * multiplier) / multiplier;

            boolean areLongitudeEqual = doubleLng1 == doubleLng2;

            boolean areRadiiEqual = area1.radius == area2.radius;

            return areLatitudeEqual && areLongitudeEqual && areRadiiEqual;
        }

        private boolean isInside(Position position) {

            if (center == null) {
                return false;
            }

            float distanceFromCenter = position.distanceTo(center);

            // The boundary is inclusive: a point exactly one radius away counts as inside.
            return distanceFromCenter <= radius;
        }

        private AreaStatus computeStatusWithPosition(Position position) {
            // Without a center the status stays UNKNOWN rather than OUTSIDE. In TriggerSimple no
            // ENTER or EXIT condition matches UNKNOWN as the new status, so nothing fires.
            if (center == null) {
                return AreaStatus.UNKNOWN;
            }

            boolean isInside = isInside(position);

            return isInside ? AreaStatus.INSIDE : AreaStatus.OUTSIDE;
        }

        private void updateStatus(AreaStatus status, long timeStamp) {
            // Leaving lastStatusChange alone for a repeated status makes it mark the start of the
            // current status, which is where dwell time is measured from.
            if (this.status == status) {
                return; //no need to update status
            }

            this.lastStatusChange = new Date(timeStamp);
            this.status = status;

        }

        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "\"name\":" + name +
                    ",\"radius\":" + radius +
                    ",\"center\":" + (center == null ? "null" : center.toString()) +
                    ",\"status\":" + status.name() +
                    ",\"lastStatusChange\":" + lastStatusChange.toString() +
                    ",\"transitions\":" + transitions.toString() +
                    '}';
        }

        void setCenter(@Nullable GeoPoint center) {
            this.center = center;
        }

        void setStatus(AreaStatus status) {
            this.status = status;
        }

        void setLastStatusChange(Date lastStatusChange) {
            this.lastStatusChange = lastStatusChange;
        }

        AreaStatus getStatus() {
            return status;
        }

        Date getLastStatusChange() {
            return lastStatusChange;
        }

        /**
         * Null or empty input is ignored. New transitions join any already in the set.
         */
        void addTransitions(Transition... transitions) {
            if (transitions == null) {
                return;
            }

            if (transitions.length == 0) {
                return;
            }

            this.transitions.addAll(Arrays.asList(transitions));
        }

        ArraySet<Transition> getTransitions() {
            return transitions;
        }

        enum AreaStatus {
            UNKNOWN, INSIDE, OUTSIDE;
        }

    }

    /**
     * An enter or exit rule on an area. requestedDwellTime is in seconds, matching TriggerSimple's
     * dwell computation. The triggered flag latches until the area's status changes.
     */
    static class Transition implements ISerializable {

        private final Type type;
        private final long requestedDwellTime;

        /**
         * dwellTime holds the dwell measured when the transition last fired. TriggerSimple sets it
         * directly.
         */
        private long dwellTime;
        private boolean triggered;
        private Date lastTriggeredDate;

        Transition(Type type, long requestedDwellTime) {
            this.type = type;
            this.requestedDwellTime = requestedDwellTime;
            this.dwellTime = 0;
            this.triggered = false;
        }

        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "\"type\":" + type.name() +
                    ",\"requestedDwellTime\":" + requestedDwellTime +
                    ",\"dwellTime\":" + dwellTime +
                    ",\"triggered\":" + triggered +
                    ",\"lastTriggeredDate\":" + lastTriggeredDate +
                    '}';
        }

        void setTriggered(boolean triggered) {
            this.triggered = triggered;
        }

        void setLastTriggeredDate(Date lastTriggeredDate) {
            this.lastTriggeredDate = lastTriggeredDate;
        }

        Date getLastTriggeredDate() {
            return lastTriggeredDate;
        }

        long getRequestedDwellTime() {
            return requestedDwellTime;
        }

        boolean isTriggered() {
            return triggered;
        }

        Type getType() {
            return type;
        }

        enum Type implements ISerializable {
            ENTER, EXIT
        }

    }

    /**
     * A trigger that evaluates a single area.
     */
    static class TriggerSimple extends TriggerObject {

        /**
         * With no period, the interval and periodicity checks never block this trigger.
         */
        TriggerSimple(String name, Type type, String callbackClass, Area area) {
            super(name, type, null, callbackClass, null, area);
        }

        TriggerSimple(String name, Type type, String customId, String callbackClass, UtilityRange.Period period, Area area) {
            super(name, type, customId, callbackClass, period, area);
        }

        @Override
        boolean isTriggeredWithPosition(Position position) {

            //process the first area
            Area area = getAreas().iterator().next();

            // Requires at least one area, because next() on an empty set's iterator throws. This
            // check only catches a null element.
            if (area == null) {
                Logger.error(TAG, "Error, area is null");
                return false;
            }

            // The old status must be read before updateStatus, because the transition conditions
            // compare the previous and new status.
            Area.AreaStatus oldStatus = area.getStatus();
            Area.AreaStatus status = area.computeStatusWithPosition(position);

            area.updateStatus(status, position.confirmedAt);

            boolean isTriggered = false;

            // After a status change, lastStatusChange equals confirmedAt, so dwell is 0. Older
            // fixes are clamped to 0. Example: INSIDE since 1000 ms and a fix at 301000 ms gives
            // 300 s.
            long dwellTime = Math.max(0, TimeUnit.MILLISECONDS.toSeconds(position.confirmedAt - area.getLastStatusChange().getTime()));

            //process all transitions on that area
            for (Transition transition : area.getTransitions()) {

                // A status change rearms the transition so it can fire again on a later crossing.
                if (status != oldStatus) {
                    transition.setTriggered(false);
                }

                if (transition.isTriggered()) {
                    continue; //transition already triggered, skip
                }

                Logger.debug(TAG, "Checking transition: " + transition.toString());

                // Interval and periodicity depend only on the trigger and the timestamp, so every
                // transition in this loop gets the same answer.
                boolean shouldSkipBecauseExpired = isOutOfAllIntervals(position.confirmedAt);

                if (shouldSkipBecauseExpired) {
                    Logger.debug(TAG, "Intervals condition not satisfied");
                    continue;
                }

                boolean shouldSkipBecauseOutOfPeriodicity = isOutOfPeriodicity(position.confirmedAt);

                if (shouldSkipBecauseOutOfPeriodicity) {
                    Logger.debug(TAG, "Periodicity condition not satisfied");
                    continue;
                }

                // A requested dwell of 0 fires on the crossing itself. Otherwise the current
                // status must have held for at least that many seconds.
                boolean requestedDwellTimeConstraintTriggered = dwellTime >= transition.getRequestedDwellTime() || transition.getRequestedDwellTime() == 0;

                if (requestedDwellTimeConstraintTriggered) {
                    switch (transition.getType()) {
                        case ENTER:
                            // ENTER example with requested 300 s: OUTSIDE to INSIDE gives dwell 0
                            // and does not fire. A later INSIDE fix 320 s after the change fires
                            // through the INSIDE-to-INSIDE branch. With requested 0, only entering
                            // from UNKNOWN or OUTSIDE fires.
                            transition.setTriggered(
                                    (oldStatus == Area.AreaStatus.UNKNOWN && status == Area.AreaStatus.INSIDE) || ( oldStatus == Area.AreaStatus.OUTSIDE && status == Area.AreaStatus.INSIDE)
                                            || ( transition.getRequestedDwellTime() > 0 && oldStatus == Area.AreaStatus.INSIDE && status == Area.AreaStatus.INSIDE )
                            );
                            break;
                        case EXIT:
                            // EXIT fires on INSIDE to OUTSIDE, or after the requested dwell while
                            // staying OUTSIDE. A first fix finding the area OUTSIDE from UNKNOWN
                            // does not fire, since its dwell is 0.
                            transition.setTriggered(
                                    (oldStatus == Area.AreaStatus.INSIDE && status == Area.AreaStatus.OUTSIDE || ( transition.getRequestedDwellTime() > 0 && oldStatus == Area.AreaStatus.OUTSIDE && status == Area.AreaStatus.OUTSIDE)
                                    )
                            );
                            break;
                    }
                }

                // Records the fix time and measured dwell that extractAnalyticsView later reports.
                // isTriggered makes the method return true if any transition fired in this call.
                if (transition.isTriggered()) {
                    transition.setLastTriggeredDate(new Date(position.confirmedAt));
                    transition.dwellTime = dwellTime;
                    isTriggered = true;
                }

            }

            return isTriggered;
        }

    }

}
