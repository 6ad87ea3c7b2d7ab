package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import java.util.Arrays;

/**
 * Holder of the range types (durations, intervals, periods) used to test times and distances
 * against configured limits.
 */
final class UtilityRange {

    private UtilityRange() {
    }

    /**
     * Holds a length or position along a timeline as a double; the field is mutable.
     */
    static class Duration implements ISerializable {
        double duration;
        Duration(double duration) {
            this.duration = duration;
        }

        @Override
        public @NonNull String toString() {
            return "{\"duration\":" + duration + "}";
        }

        /**
         * Java's % keeps the dividend's sign: 25 % 24 gives 1, but -1 % 24 gives -1.
         */
        Duration asOffset(Duration period) {
            return new Duration(duration % period.duration);
        }
    }

    /**
     * Three-way outcome of testing a value or interval against a range.
     */
    enum EvaluationResult implements ISerializable {
        EVALUATION_RESULT_NOT_CONTAINED,
        EVALUATION_RESULT_PARTIALLY_CONTAINED,
        EVALUATION_RESULT_CONTAINED,
    }

    /**
     * Span between two durations. Callers are expected to pass from no later than to; the constructor
     * does not check this.
     */
    static class Interval implements ISerializable {
        Duration from;
        Duration to;

        Interval(@NonNull Duration from, @NonNull Duration to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public @NonNull String toString() {
            return "{\"from\":" + (from == null ? "null" : from.toString()) + ",\"to\":" + (to == null ? "null" : to.toString()) + "}";
        }

        Duration getDuration() {
            return new Duration(to.duration - from.duration);
        }

        /**
         * Time of this interval that falls inside the periodic offsets: whole periods times the
         * covered time per period, plus the remainder mapped onto one period. Example: period 24,
         * offsets [8,12], interval [10,40] gives 1 * 4 + [10,12] = 6.
         */
        Duration constrainedDuration(PeriodicInterval periodicInterval) {
            double multiplePeriodRoundDown = Math.floor(getDuration().duration / periodicInterval.getPeriod().duration);
            double initialSum = periodicInterval.getOnePeriodDuration().duration * multiplePeriodRoundDown;

            Intervals fromToOffsets = asOffsets(periodicInterval.getPeriod());
            for (Interval offset : periodicInterval.offsets.intervals) {
                Intervals intersection = fromToOffsets.intersectionWithInterval(offset);
                for (Interval part : intersection.getIntervals()) {
                    initialSum = initialSum + part.getDuration().duration;
                }
            }
            return new Duration(initialSum);
        }

        /**
         * Maps both ends into [0, period). Example: period 24, [22,26] becomes [0,2] and [22,24]. A
         * span of exactly whole periods collapses to zero length.
         */
        Intervals asOffsets(Duration period) {
            Duration constrainedFrom = from.asOffset(period);
            Duration constrainedTo = to.asOffset(period);
            if (constrainedFrom.duration <= constrainedTo.duration) {
                return new Intervals(new Interval(constrainedFrom, constrainedTo));
            } else {
                // The interval wraps around the period boundary
                return new Intervals(
                        new Interval(new Duration(0), constrainedTo),
                        new Interval(constrainedFrom, period)
                );
            }
        }

        /**
         * Returns null when the intervals only touch or are disjoint, so zero-length overlaps are
         * dropped.
         */
        Interval intersectionWith(Interval interval) {
            double maxInterval = Math.max(from.duration, interval.from.duration);
            double minInterval = Math.min(to.duration, interval.to.duration);
            if (maxInterval >= minInterval) {
                return null;
            } else {
                return new Interval(new Duration(maxInterval), new Duration(minInterval));
            }
        }

        /**
         * Both ends are inclusive.
         */
        boolean doesContainValue(double value) {
            return value >= from.duration && value <= to.duration;
        }

        boolean doesContainInterval(Interval interval) {
            return doesContainValue(interval.from.duration) && doesContainValue(interval.to.duration);
        }

        /**
         * True when the two intervals share a value, ends inclusive, also when this interval lies
         * inside the argument.
         */
        boolean doesIntersectInterval(Interval interval) {
            return interval.from.duration <= to.duration && interval.to.duration >= from.duration;
        }

        /**
         * CONTAINED needs both argument bounds inside this interval. Otherwise PARTIALLY_CONTAINED
         * when the argument starts inside before to, or when either endpoint lies within this
         * interval.
         */
        EvaluationResult evaluateInterval(Interval interval) {
            if (interval.from.duration >= from.duration) {
                if (interval.to.duration <= to.duration) {
                    return EvaluationResult.EVALUATION_RESULT_CONTAINED;
                }
                if (interval.from.duration < to.duration) {
                    return EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
                }
            }
            if (doesIntersectInterval(interval)) {
                return EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
            } else {
                return EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
            }
        }

        /**
         * Deep copy, because Duration values are mutable and shared by reference elsewhere.
         */
        Interval copy() {
            return new Interval(new Duration(from.duration), new Duration(to.duration));
        }
    }

    /**
     * Unsorted and unmerged set. Interval does not override equals, so two intervals with equal bounds
     * are both kept.
     */
    static class Intervals implements ISerializable {
        final ArraySet<Interval> intervals = new ArraySet<>();

        Intervals(@NonNull Interval ...intervals) {
            this.intervals.addAll(Arrays.asList(intervals));
        }

        @Override
        public @NonNull String toString() {
            return "{\"intervals\":" + (intervals == null ? "null" : intervals.toString()) + "}";
        }

        /**
         * An empty argument yields true.
         */
        boolean doesContainIntervals(Intervals intervals) {
            for (Interval interval : intervals.getIntervals()) {
                if (!doesContainInterval(interval))
                    return false;
            }
            return true;
        }

        /**
         * An empty set yields false.
         */
        boolean doesIntersectInterval(Interval interval) {
            for (Interval selfInterval : intervals) {
                if (selfInterval.doesIntersectInterval(interval))
                    return true;
            }
            return false;
        }

        boolean doesIntersectIntervals(Intervals intervals) {
            for (Interval interval : intervals.getIntervals()) {
                if (doesIntersectInterval(interval))
                    return true;
            }
            return false;
        }

        /**
         * The argument must fit within a single member; a span covered only by two adjacent members is
         * not contained.
         */
        boolean doesContainInterval(Interval interval) {
            for (Interval selfInterval : intervals) {
                if (selfInterval.doesContainInterval(interval))
                    return true;
            }
            return false;
        }

        /**
         * Returns the first result other than NOT_CONTAINED in iteration order. An earlier
         * PARTIALLY_CONTAINED therefore wins over a later CONTAINED.
         */
        EvaluationResult evaluateInterval(Interval interval) {
            for (Interval selfInterval : intervals) {
                EvaluationResult result = selfInterval.evaluateInterval(interval);
                if (result == EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED)
                    continue;
                else
                    return result;
            }
            return EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
        }

        boolean isEmpty() {
            return intervals.isEmpty();
        }

        /**
         * Returns the live set; changes through it modify this object.
         */
        ArraySet<Interval> getIntervals() {
            return intervals;
        }

        /**
         * Empty when nothing overlaps; touching intervals add nothing.
         */
        Intervals intersectionWithInterval(Interval otherInterval) {
            Intervals intersection = new Intervals();
            for (Interval offset : intervals) {
                Interval intersectionOffset = offset.intersectionWith(otherInterval);
                if (intersectionOffset != null)
                    intersection.append(intersectionOffset);
            }
            return intersection;
        }

        /**
         * Returns a boolean, not an interval; member bounds are inclusive.
         */
        boolean intervalContaining(double duration) {
            for (Interval interval : intervals) {
                if (interval.doesContainValue(duration))
                    return true;
            }
            return false;
        }

        void append(Interval interval) {
            intervals.add(interval);
        }

        /**
         * Plain sum of member lengths, so overlaps count twice. Example: [0,4] and [2,6] give 8.
         */
        Duration getDuration() {
            Duration overallIntervalDuration = new Duration(0.0);
            for (Interval i: intervals) {
                overallIntervalDuration.duration += i.getDuration().duration;
            }
            return overallIntervalDuration;
        }

        /**
         * Deep copy of every member, so the copy can be mutated independently.
         */
        Intervals copy() {
            Intervals copy = new Intervals();
            for (Interval offset : intervals) {
                copy.append(offset.copy());
            }
            return copy;
        }
    }

    /**
     * Limits values by optional continuous intervals and an optional periodic interval. When both are
     * null, every value and interval counts as contained.
     */
    static class Period implements ISerializable {

        @Nullable Intervals continuousIntervals;
        @Nullable PeriodicInterval periodicInterval;

        Period(@Nullable Intervals continuousIntervals,
               @Nullable PeriodicInterval periodicInterval) {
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
        EvaluationResult evaluateValue(double value) {
            if (doesContainValue(value)) return EvaluationResult.EVALUATION_RESULT_CONTAINED;
            else return EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
        }

        /*
         * The following method is responsible for evaluating the presence of an entire interval (not only a value) inside this
         * period, the result could be: totally contained, partially contained or not contained;
         * */
        EvaluationResult evaluateInterval(Interval interval) {
            if(continuousIntervals == null && periodicInterval == null) {
                return EvaluationResult.EVALUATION_RESULT_CONTAINED;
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
                                    EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED :
                                    EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
                        }
                        else return EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
                    case EVALUATION_RESULT_NOT_CONTAINED:
                    // Any other result is treated as not contained.
                    default:
                        return EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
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

    /**
     * Offsets are positions within one period, measured from 0.
     */
    static class PeriodicInterval implements ISerializable {
        final Duration period;
        final Intervals offsets;

        PeriodicInterval(Duration period, Intervals offsets) {
            this.period = period;
            this.offsets = offsets;
        }

        @Override
        public @NonNull String toString() {
            return "{\"period\":" + (period == null ? "null" : period.toString()) + ",\"offsets\":" + (offsets == null ? "null" : offsets.toString()) + "}";
        }

        Duration getPeriod() { return period; }
        /**
         * Sum of offset lengths; overlapping offsets count twice.
         */
        Duration getOnePeriodDuration() {
            return offsets.getDuration();
        }

        boolean doesContainValue(Duration duration) {
            return doesContainValue(duration.duration);
        }
        /**
         * Compares the value directly with each offset, inclusive at both ends.
         */
        boolean doesContainValue(double duration) {
            for (Interval selfInterval : offsets.getIntervals()) {
                if (selfInterval.doesContainValue(duration)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unrestricted means every interval is contained; an empty offset set contains none.
         */
        boolean doesContainInterval(Interval interval) {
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
                Intervals plainTimelineDomain = interval.asOffsets(period);
                return offsets.doesContainIntervals(plainTimelineDomain);
            }
        }

        boolean doesIntersectInterval(Interval interval) {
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
                Intervals asOffsets = interval.asOffsets(getPeriod());
                return offsets.doesIntersectIntervals(asOffsets);
            }
        }

        /**
         * Containment is tested first, because any contained interval would also pass the intersection
         * test.
         */
        EvaluationResult evaluateInterval(Interval interval) {
            if (doesContainInterval(interval)) {
                return EvaluationResult.EVALUATION_RESULT_CONTAINED;
            } else if (doesIntersectInterval(interval)) {
                return EvaluationResult.EVALUATION_RESULT_PARTIALLY_CONTAINED;
            } else {
                return EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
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

    static class ValidityPeriod implements ISerializable {
        @Nullable Period start;
        @Nullable Period end;
        @Nullable Period inside;
        @Nullable Period intersect;

        ValidityPeriod(@Nullable Period start, @Nullable Period end, @Nullable Period inside, @Nullable Period intersect) {
            this.start = start;
            this.end = end;
            this.inside = inside;
            this.intersect = intersect;
        }

        @Override
        public @NonNull String toString() {
            return "{\"start\":" + (start == null ? "null" : start.toString()) + ",\"end\":" + (end == null ? "null" : end.toString()) + ",\"inside\":" + (inside == null ? "null" : inside.toString()) + ",\"intersect\":" + (intersect == null ? "null" : intersect.toString()) + "}";
        }

        /**
         * All four checks must pass, and a null period skips its check. start tests radiusFrom and end
         * tests radiusTo. intersect accepts any overlap, while inside requires full containment.
         */
        boolean checkPeriod(Duration radiusFrom, Duration radiusTo) {
            boolean checkStart = true;
            if (start != null) {
                checkStart = start.evaluateValue(radiusFrom.duration) != EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
            }

            boolean checkEnd = true;
            if (end != null) {
                checkEnd = end.evaluateValue(radiusTo.duration) != EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
            }

            boolean checkIntersect = true;
            if (intersect != null) {
                // The interval shares radiusFrom and radiusTo by reference rather than copying them.
                checkIntersect = intersect.evaluateInterval(new Interval(radiusFrom, radiusTo)) != EvaluationResult.EVALUATION_RESULT_NOT_CONTAINED;
            }

            boolean checkInside = true;
            if (inside != null) {
                checkInside = inside.evaluateInterval(new Interval(radiusFrom, radiusTo)) == EvaluationResult.EVALUATION_RESULT_CONTAINED;
            }
            return checkStart && checkEnd && checkIntersect && checkInside;
        }
    }
}
