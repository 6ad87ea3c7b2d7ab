package com.weldator.android;

import androidx.annotation.NonNull;

/**
 * Span between two durations. Callers are expected to pass from no later than to; the constructor
 * does not check this.
 */
class UtilityRange$Interval implements ISerializable {
    UtilityRange$Duration from;
    UtilityRange$Duration to;

    UtilityRange$Interval(@NonNull UtilityRange$Duration from, @NonNull UtilityRange$Duration to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public @NonNull String toString() {
        return "{\"from\":" + (from == null ? "null" : from.toString()) + ",\"to\":" + (to == null ? "null" : to.toString()) + "}";
    }

    UtilityRange$Duration getDuration() {
        return new UtilityRange$Duration(to.duration - from.duration);
    }

    /**
     * Time of this interval that falls inside the periodic offsets: whole periods times the
     * covered time per period, plus the remainder mapped onto one period. Example: period 24,
     * offsets [8,12], interval [10,40] gives 1 * 4 + [10,12] = 6.
     */
    UtilityRange$Duration constrainedDuration(UtilityRange$PeriodicInterval periodicInterval) {
        double multiplePeriodRoundDown = Math.floor(getDuration().duration / periodicInterval.getPeriod().duration);
        double initialSum = periodicInterval.getOnePeriodDuration().duration * multiplePeriodRoundDown;

        UtilityRange$Intervals fromToOffsets = asOffsets(periodicInterval.getPeriod());
        for (UtilityRange$Interval offset : periodicInterval.offsets.intervals) {
            UtilityRange$Intervals intersection = fromToOffsets.intersectionWithInterval(offset);
            for (UtilityRange$Interval part : intersection.getIntervals()) {
                initialSum = initialSum + part.getDuration().duration;
            }
        }
        return new UtilityRange$Duration(initialSum);
    }

    /**
     * Maps both ends into [0, period). Example: period 24, [22,26] becomes [0,2] and [22,24]. A
     * span of exactly whole periods collapses to zero length.
     */
    UtilityRange$Intervals asOffsets(UtilityRange$Duration period) {
        UtilityRange$Duration constrainedFrom = from.asOffset(period);
        UtilityRange$Duration constrainedTo = to.asOffset(period);
        if (constrainedFrom.duration <= constrainedTo.duration) {
            return new UtilityRange$Intervals(new UtilityRange$Interval(constrainedFrom, constrainedTo));
        } else {
            // The interval wraps around the period boundary
            return new UtilityRange$Intervals(
                    new UtilityRange$Interval(new UtilityRange$Duration(0), constrainedTo),
                    new UtilityRange$Interval(constrainedFrom, period)
            );
        }
    }

    /**
     * Returns null when the intervals only touch or are disjoint, so zero-length overlaps are
     * dropped.
     */
    UtilityRange$Interval intersectionWith(UtilityRange$Interval interval) {
        double maxInterval = Math.max(from.duration, interval.from.duration);
        double minInterval = Math.min(to.duration, interval.to.duration);
        if (maxInterval >= minInterval) {
            return null;
        } else {
            return new UtilityRange$Interval(new UtilityRange$Duration(maxInterval), new UtilityRange$Duration(minInterval));
        }
    }

    /**
     * Both ends are inclusive.
     */
    boolean doesContainValue(double value) {
        return value >= from.duration && value <= to.duration;
    }

    boolean doesContainInterval(UtilityRange$Interval interval) {
        return doesContainValue(interval.from.duration) && doesContainValue(interval.to.duration);
    }

    /**
     * Tests only the argument's two endpoints against this interval, inclusive.
     */
    boolean doesIntersectInterval(UtilityRange$Interval interval) {
        return doesContainValue(interval.from.duration) || doesContainValue(interval.to.duration);
    }

    /**
     * CONTAINED needs both argument bounds inside this interval. Otherwise PARTIALLY_CONTAINED
     * when the argument starts inside before to, or when either endpoint lies within this
     * interval.
     */
    UtilityRange$EvaluationResult evaluateInterval(UtilityRange$Interval interval) {
        if (interval.from.duration >= from.duration) {
            if (interval.to.duration <= to.duration) {
                return UtilityRange$EvaluationResult.EVALUATION_RESULT_CONTAINED;
            }
            if (interval.from.duration < to.duration) {
                return UtilityRange$EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
            }
        }
        if (doesIntersectInterval(interval)) {
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
        } else {
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
        }
    }

    /**
     * Deep copy, because Duration values are mutable and shared by reference elsewhere.
     */
    UtilityRange$Interval copy() {
        return new UtilityRange$Interval(new UtilityRange$Duration(from.duration), new UtilityRange$Duration(to.duration));
    }
}
