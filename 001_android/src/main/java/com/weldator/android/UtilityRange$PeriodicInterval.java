package com.weldator.android;

import androidx.annotation.NonNull;

/**
 * Offsets are positions within one period, measured from 0.
 */
class UtilityRange$PeriodicInterval implements ISerializable {
    final UtilityRange$Duration period;
    final UtilityRange$Intervals offsets;

    UtilityRange$PeriodicInterval(UtilityRange$Duration period, UtilityRange$Intervals offsets) {
        this.period = period;
        this.offsets = offsets;
    }

    @Override
    public @NonNull String toString() {
        return "{\"period\":" + (period == null ? "null" : period.toString()) + ",\"offsets\":" + (offsets == null ? "null" : offsets.toString()) + "}";
    }

    UtilityRange$Duration getPeriod() { return period; }
    /**
     * Sum of offset lengths; overlapping offsets count twice.
     */
    UtilityRange$Duration getOnePeriodDuration() {
        return offsets.getDuration();
    }

    boolean doesContainValue(UtilityRange$Duration duration) {
        return doesContainValue(duration.duration);
    }
    /**
     * Compares the value directly with each offset, inclusive at both ends.
     */
    boolean doesContainValue(double duration) {
        for (UtilityRange$Interval selfInterval : offsets.getIntervals()) {
            if (selfInterval.doesContainValue(duration)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unrestricted means every interval is contained; an empty offset set contains none.
     */
    boolean doesContainInterval(UtilityRange$Interval interval) {
        if (!isRestricted()) {
            return true;
        } else if (isEmpty()) {
            return false;
        } else {
            // The interval is not contained if longer than period
            if (interval.getDuration().duration > period.duration) {
                return false;
            }

            // Map the interval onto offsets within a single period
            UtilityRange$Intervals plainTimelineDomain = interval.asOffsets(period);
            return offsets.doesContainIntervals(plainTimelineDomain);
        }
    }

    boolean doesIntersectInterval(UtilityRange$Interval interval) {
        if (!isRestricted()) {
            return true;
        }
        else if (isEmpty()) {
            return true;
        } else {
            // An interval longer than the period always intersects
            if (interval.getDuration().duration > getPeriod().duration) {
                return true;
            }
            // Intervals that wrap the period boundary become two pieces, and either piece may
            // intersect.
            UtilityRange$Intervals asOffsets = interval.asOffsets(getPeriod());
            return offsets.doesIntersectIntervals(asOffsets);
        }
    }

    /**
     * Containment is tested first, because any contained interval would also pass the intersection
     * test.
     */
    UtilityRange$EvaluationResult evaluateInterval(UtilityRange$Interval interval) {
        if (doesContainInterval(interval)) {
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_CONTAINED;
        } else if (doesIntersectInterval(interval)) {
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
        } else {
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
        }
    }

    /**
     * Fraction of the period covered by offsets. Example: [8,12] and [14,18] in period 24 give
     * 8/24. A zero period yields NaN or Infinity, which makes isRestricted false.
     */
    double normalizedDuration() {
        return getOnePeriodDuration().duration / getPeriod().duration;
    }

    /**
     * A value of 1.0 or more means the offsets cover the whole period, so they restrict nothing.
     */
    boolean isRestricted() {
        return normalizedDuration() < 1.0;
    }

    boolean isEmpty() {
        return normalizedDuration() == 0.0;
    }
}
