package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import java.util.Arrays;

/**
 * Unsorted and unmerged set. Interval does not override equals, so two intervals with equal bounds
 * are both kept.
 */
class UtilityRange$Intervals implements ISerializable {
    final ArraySet<UtilityRange$Interval> intervals = new ArraySet<>();

    UtilityRange$Intervals(@NonNull UtilityRange$Interval ...intervals) {
        this.intervals.addAll(Arrays.asList(intervals));
    }

    @Override
    public @NonNull String toString() {
        return "{\"intervals\":" + (intervals == null ? "null" : intervals.toString()) + "}";
    }

    /**
     * An empty argument yields true.
     */
    boolean doesContainIntervals(UtilityRange$Intervals intervals) {
        for (UtilityRange$Interval interval : intervals.getIntervals()) {
            if (!doesContainInterval(interval))
                return false;
        }
        return true;
    }

    /**
     * An empty set yields false.
     */
    boolean doesIntersectInterval(UtilityRange$Interval interval) {
        for (UtilityRange$Interval selfInterval : intervals) {
            if (selfInterval.doesIntersectInterval(interval))
                return true;
        }
        return false;
    }

    boolean doesIntersectIntervals(UtilityRange$Intervals intervals) {
        for (UtilityRange$Interval interval : intervals.getIntervals()) {
            if (doesIntersectInterval(interval))
                return true;
        }
        return false;
    }

    /**
     * The argument must fit within a single member; a span covered only by two adjacent members is
     * not contained.
     */
    boolean doesContainInterval(UtilityRange$Interval interval) {
        for (UtilityRange$Interval selfInterval : intervals) {
            if (selfInterval.doesContainInterval(interval))
                return true;
        }
        return false;
    }

    /**
     * Returns the first result other than NOT_CONTAINED in iteration order. An earlier
     * PARTIALLY_CONTAINED therefore wins over a later CONTAINED.
     */
    UtilityRange$EvaluationResult evaluateInterval(UtilityRange$Interval interval) {
        for (UtilityRange$Interval selfInterval : intervals) {
            UtilityRange$EvaluationResult result = selfInterval.evaluateInterval(interval);
            if (result == UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED)
                continue;
            else
                return result;
        }
        return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
    }

    boolean isEmpty() {
        return intervals.isEmpty();
    }

    /**
     * Returns the live set; changes through it modify this object.
     */
    ArraySet<UtilityRange$Interval> getIntervals() {
        return intervals;
    }

    /**
     * Empty when nothing overlaps; touching intervals add nothing.
     */
    UtilityRange$Intervals intersectionWithInterval(UtilityRange$Interval otherInterval) {
        UtilityRange$Intervals intersection = new UtilityRange$Intervals();
        for (UtilityRange$Interval offset : intervals) {
            UtilityRange$Interval intersectionOffset = offset.intersectionWith(otherInterval);
            if (intersectionOffset != null)
                intersection.append(intersectionOffset);
        }
        return intersection;
    }

    /**
     * Returns a boolean, not an interval; member bounds are inclusive.
     */
    boolean intervalContaining(double duration) {
        for (UtilityRange$Interval interval : intervals) {
            if (interval.doesContainValue(duration))
                return true;
        }
        return false;
    }

    void append(UtilityRange$Interval interval) {
        intervals.add(interval);
    }

    /**
     * Plain sum of member lengths, so overlaps count twice. Example: [0,4] and [2,6] give 8.
     */
    UtilityRange$Duration getDuration() {
        UtilityRange$Duration overallIntervalDuration = new UtilityRange$Duration(0.0);
        for (UtilityRange$Interval i: intervals) {
            overallIntervalDuration.duration += i.getDuration().duration;
        }
        return overallIntervalDuration;
    }

    /**
     * Deep copy of every member, so the copy can be mutated independently.
     */
    UtilityRange$Intervals copy() {
        UtilityRange$Intervals copy = new UtilityRange$Intervals();
        for (UtilityRange$Interval offset : intervals) {
            copy.append(offset.copy());
        }
        return copy;
    }
}
