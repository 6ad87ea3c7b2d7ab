/*
 * Decides whether a number or an interval falls inside a period built from two optional filters: a
 * set of continuous intervals and a periodic interval. Each evaluation first checks which filters
 * are present. A missing filter places no limit, and with neither present everything counts as
 * contained. When both are present, the continuous intervals are checked first, and the periodic
 * interval is consulted only after that check admits some of the input. toString writes both
 * filters as a JSON-style object.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class UtilityRange$Period implements ISerializable {
    /**
     * Either filter may be null, which the evaluation methods treat as no limit rather than as an
     * empty set.
     */
    @Nullable UtilityRange$Intervals continuousIntervals;
    @Nullable UtilityRange$PeriodicInterval periodicInterval;

    UtilityRange$Period(@Nullable UtilityRange$Intervals continuousInterval, @Nullable UtilityRange$PeriodicInterval periodicInterval) {
        this.continuousIntervals = continuousInterval;
        this.periodicInterval = periodicInterval;
    }

    /**
     * With both filters present, the value must lie in a continuous interval, and an unrestricted
     * periodic interval then adds no further test.
     */
    private boolean doesContainValue(double value) {
        if (continuousIntervals == null && periodicInterval == null)
            return true;
        else if (continuousIntervals == null) {
            return periodicInterval.doesContainValue(value);
        } else if (periodicInterval == null) {
            return continuousIntervals.intervalContaining(value);
        } else {
            if (continuousIntervals.intervalContaining(value)) {
                if (periodicInterval.isRestricted()) {
                    return periodicInterval.doesContainValue(value);
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }
    /**
     * Maps the boolean containment test onto the two-state result; this path never yields
     * PARTIALLY_CONTAINED.
     */
    UtilityRange$EvaluationResult evaluateValue(double value) {
        if (doesContainValue(value))
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_CONTAINED;
        else
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
    }
    UtilityRange$EvaluationResult evaluateInterval(UtilityRange$Interval interval) {
        if (continuousIntervals == null && periodicInterval == null) {
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_CONTAINED;
        } else if (continuousIntervals == null) {
            return periodicInterval.evaluateInterval(interval);
        } else if (periodicInterval == null) {
            return continuousIntervals.evaluateInterval(interval);
        } else {
            // With both filters present, the continuous result gates the answer. For example,
            // PARTIALLY_CONTAINED with a restricted periodic interval that does not intersect the
            // interval becomes NOT_CONTAINED, while a fully CONTAINED interval takes the periodic
            // interval's own result.
            switch (continuousIntervals.evaluateInterval(interval)) {
                case EVALUATION_RESULT_NOT_CONTAINED: {
                    return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
                }
                case EVALUATION_RESULT_PARTIALLY_CONTAINED: {
                    if (!periodicInterval.isRestricted()) {
                        return UtilityRange$EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
                    } else {
                        if (periodicInterval.doesIntersectInterval(interval)) {
                            return UtilityRange$EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
                        } else {
                            return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
                        }
                    }
                }
                case EVALUATION_RESULT_CONTAINED: {
                    return periodicInterval.evaluateInterval(interval);
                }
            }
        }
        // Reached only when the switch matches none of its cases.
        return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
    }

    @Override
    public @NonNull String toString() {
        // A null filter is written as the literal null, so the output always keeps both keys.
        return "{\"intervals\":" + (continuousIntervals == null ? "null" : continuousIntervals.toString()) + ",\"periodicity\":" + (periodicInterval == null ? "null" : periodicInterval.toString()) + "}";
    }
}
