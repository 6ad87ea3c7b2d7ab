package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Limits values by optional continuous intervals and an optional periodic interval. When both are
 * null, every value and interval counts as contained.
 */
class UtilityRange$Period implements ISerializable {

    @Nullable UtilityRange$Intervals continuousIntervals;
    @Nullable UtilityRange$PeriodicInterval periodicInterval;

    UtilityRange$Period(@Nullable UtilityRange$Intervals continuousIntervals,
           @Nullable UtilityRange$PeriodicInterval periodicInterval) {
        this.continuousIntervals = continuousIntervals;
        this.periodicInterval = periodicInterval;
    }

    /*
     * The following two methods are responsible only for evaluating the presence of ONE value inside this period,
     * without evaluating the presence of an entire interval:
     * - doesContainValue: checks if a value is contained in the period;
     * - evaluateValue: see doesContainValue method;
     * */
    private boolean doesContainValue(double value) {
        // With no constraints at all, any value is contained.
        if(continuousIntervals == null && periodicInterval == null) return true;
        else if(continuousIntervals == null) return periodicInterval.doesContainValue(value);
        else if(periodicInterval == null) return continuousIntervals.intervalContaining(value);
        else {
            // both the intervals are not null, so both those need to contain the given value to return true
            if(continuousIntervals.intervalContaining(value)) {
                // a restricted periodic interval must contain the value too
                if(periodicInterval.isRestricted()) {
                    // An unrestricted periodic interval is ignored once the continuous intervals
                    // contain the value.
                    return periodicInterval.doesContainValue(value);
                }
                else return true;
            }
            else return false;
        }
    }

    /**
     * Maps the boolean check to CONTAINED or NOT_CONTAINED; it never yields PARTIALLY_CONTAINED.
     */
    UtilityRange$EvaluationResult evaluateValue(double value) {
        if (doesContainValue(value)) return UtilityRange$EvaluationResult.EVALUATION_RESULT_CONTAINED;
        else return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
    }

    /*
     * The following method is responsible for evaluating the presence of an entire interval (not only a value) inside this
     * period, the result could be: totally contained, partially contained or not contained;
     * */
    UtilityRange$EvaluationResult evaluateInterval(UtilityRange$Interval interval) {
        if(continuousIntervals == null && periodicInterval == null) {
            return UtilityRange$EvaluationResult.EVALUATION_RESULT_CONTAINED;
        }
        else if(continuousIntervals == null) {
            return periodicInterval.evaluateInterval(interval);
        }
        else if(periodicInterval == null) {
            return continuousIntervals.evaluateInterval(interval);
        }
        else {
            // both the intervals are not null, so the given interval is valid if and only if both intervals contain it
            switch(continuousIntervals.evaluateInterval(interval)) {
                case EVALUATION_RESULT_CONTAINED:
                    // A fully contained interval takes the periodic result as is, even when the
                    // periodic interval is not restricted.
                    return periodicInterval.evaluateInterval(interval);
                case EVALUATION_RESULT_PARTIALLY_CONTAINED:
                    // Partial containment can never become full here. A restricted periodic
                    // interval that does not intersect turns it into NOT_CONTAINED.
                    if(periodicInterval.isRestricted()) {
                        return periodicInterval.doesIntersectInterval(interval) ?
                                UtilityRange$EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED :
                                UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
                    }
                    else return UtilityRange$EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
                case EVALUATION_RESULT_NOT_CONTAINED:
                // Any other result is treated as not contained.
                default:
                    return UtilityRange$EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "\"intervals\":" + (continuousIntervals == null ? "null" : continuousIntervals.toString()) +
                ",\"periodicity\":" + (periodicInterval == null ? "null" : periodicInterval.toString()) +
                "}";
    }
}
