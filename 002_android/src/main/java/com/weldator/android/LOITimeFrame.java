/*
 * Defines the weekly time windows and fixed durations that describe when each location type is
 * expected to be visited. Each subclass builds its PeriodicInterval once, from the base
 * constructor, and returns fixed retention, merge and minimum visit durations. Type links each
 * location type to its subclass, so frames can be created by reflection from a Type alone.
 */
package com.weldator.android;

import java.util.concurrent.TimeUnit;

abstract class LOITimeFrame {
    private final UtilityRange.PeriodicInterval periodicInterval;

    /**
     * createPeriodicInterval runs here, before subclass constructors assign their fields, so an
     * override must not read those fields; both shown overrides use only locals.
     */
    LOITimeFrame() {
        periodicInterval = createPeriodicInterval();
    }

    UtilityRange.PeriodicInterval getPeriodicInterval() {
        return periodicInterval;
    }

    abstract UtilityRange.PeriodicInterval createPeriodicInterval();

    abstract UtilityRange.Duration getRetentionDuration();

    abstract UtilityRange.Duration getMergeDuration();

    abstract UtilityRange.Duration getMinVisitDuration();

    /**
     * Marks nights across a 7-day period, with interval bounds in seconds from the period start.
     */
    private static class HomeTimeFrame extends LOITimeFrame {
        private final UtilityRange.Duration retentionDuration;
        private final UtilityRange.Duration mergeDuration;
        private final UtilityRange.Duration minVisitDuration;

        HomeTimeFrame() {
            this.retentionDuration = new UtilityRange.Duration(TimeUnit.DAYS.toSeconds(45L));
            this.mergeDuration = new UtilityRange.Duration(TimeUnit.HOURS.toSeconds(12L));
            this.minVisitDuration = new UtilityRange.Duration(0.25);
        }

        @Override
        UtilityRange.Duration getRetentionDuration() {
            return retentionDuration;
        }

        @Override
        UtilityRange.Duration getMergeDuration() {
            return mergeDuration;
        }

        @Override
        UtilityRange.Duration getMinVisitDuration() {
            return minVisitDuration;
        }

        @Override
        UtilityRange.PeriodicInterval createPeriodicInterval() {
            final long periodDurationSeconds = TimeUnit.DAYS.toSeconds(7);
            final UtilityRange.Duration periodDuration = new UtilityRange.Duration(periodDurationSeconds);
            final UtilityRange.Intervals intervals = new UtilityRange.Intervals();

            long intervalStartSeconds;
            long intervalEndSeconds;

            // Each day i adds 22:00 of day i to 06:00 of day i+1; the extra first interval covers
            // 00:00 to 06:00 and the last night is cut at the period end, so the nights wrap
            // around. Example: i=0 gives 79200..108000, and i=6 gives 597600..604800 instead of
            // 597600..626400.
            for (int i = 0; i < 7; i++) {
                if (i == 0) {
                    // Add the first hours of the period
                    intervalStartSeconds = TimeUnit.HOURS.toSeconds(0);
                    intervalEndSeconds = TimeUnit.HOURS.toSeconds(6);

                    intervals.append(new UtilityRange.Interval(new UtilityRange.Duration(intervalStartSeconds), new UtilityRange.Duration(intervalEndSeconds)));
                }

                intervalStartSeconds = TimeUnit.HOURS.toSeconds(22) + TimeUnit.HOURS.toSeconds(i * 24L);
                intervalEndSeconds = TimeUnit.HOURS.toSeconds(6) + TimeUnit.HOURS.toSeconds((i + 1) * 24L);

                if (i == 6) {
                    // The last interval ends with the period
                    intervalEndSeconds = (long) periodDuration.duration;
                }

                intervals.append(new UtilityRange.Interval(new UtilityRange.Duration(intervalStartSeconds), new UtilityRange.Duration(intervalEndSeconds)));
            }

            return new UtilityRange.PeriodicInterval(periodDuration, intervals);
        }
    }

    /**
     * Marks daytime hours across a 7-day period, with interval bounds in seconds from the period
     * start.
     */
    private static class WorkTimeFrame extends LOITimeFrame {
        private final UtilityRange.Duration retentionDuration;
        private final UtilityRange.Duration mergeDuration;
        private final UtilityRange.Duration minVisitDuration;

        WorkTimeFrame() {
            this.retentionDuration = new UtilityRange.Duration(TimeUnit.DAYS.toSeconds(45L));
            this.mergeDuration = new UtilityRange.Duration(TimeUnit.HOURS.toSeconds(12L));
            this.minVisitDuration = new UtilityRange.Duration(0.25);
        }

        @Override
        UtilityRange.Duration getRetentionDuration() {
            return retentionDuration;
        }

        @Override
        UtilityRange.Duration getMergeDuration() {
            return mergeDuration;
        }

        @Override
        UtilityRange.Duration getMinVisitDuration() {
            return minVisitDuration;
        }

        @Override
        UtilityRange.PeriodicInterval createPeriodicInterval() {
            final long periodDurationSeconds = TimeUnit.DAYS.toSeconds(7);
            final UtilityRange.Duration periodDuration = new UtilityRange.Duration(periodDurationSeconds);
            final UtilityRange.Intervals intervals = new UtilityRange.Intervals();

            long intervalStartSeconds;
            long intervalEndSeconds;

            //Working hours (9 to 18) on each day of the period.
            for (int i = 0; i < 7; i++) {
                if (i == 2 || i == 3) {
                    //Days 2 and 3 of the period are skipped.
                    continue;
                }

                // Day i contributes 09:00 to 18:00 of that day, e.g. i=1 gives 118800..151200;
                // with days 2 and 3 skipped the period holds five intervals.
                intervalStartSeconds = TimeUnit.HOURS.toSeconds(9) + TimeUnit.HOURS.toSeconds(i * 24L);
                intervalEndSeconds = TimeUnit.HOURS.toSeconds(18) + TimeUnit.HOURS.toSeconds(i * 24L);

                intervals.append(new UtilityRange.Interval(new UtilityRange.Duration(intervalStartSeconds), new UtilityRange.Duration(intervalEndSeconds)));
            }

            return new UtilityRange.PeriodicInterval(periodDuration, intervals);
        }
    }

    /**
     * Each constant names the LOITimeFrame subclass that LOIManager registers for it.
     */
    enum Type implements ISerializable {
        HOME(HomeTimeFrame.class),
        WORK(WorkTimeFrame.class);

        private final Class<? extends LOITimeFrame> timeFrameClass;

        Type(Class<? extends LOITimeFrame> timeFrameClass) {
            this.timeFrameClass = timeFrameClass;
        }

        /**
         * Matches by class identity and returns null for a class not listed here.
         */
        static Type getTypeFromClass(Class<? extends LOITimeFrame> timeFrame) {
            for (Type type : Type.values()) {
                if (type.getTimeFrameClass() == timeFrame) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Creates a fresh frame on each call; a failure is logged and returns null.
         */
        LOITimeFrame newTimeFrameInstance() {
            LOITimeFrame timeFrame = null;

            try {
                timeFrame = timeFrameClass.newInstance();
            } catch (Throwable t) {
                Logger.error("LOI-MANAGER-TIME-FRAME", "Error occurred creating time frame instance: " + t.getMessage());
            }

            return timeFrame;
        }

        Class<? extends LOITimeFrame> getTimeFrameClass() {
            return timeFrameClass;
        }
    }
}
