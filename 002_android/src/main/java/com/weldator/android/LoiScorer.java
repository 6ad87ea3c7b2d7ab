package com.weldator.android;

import androidx.collection.ArraySet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Scores each visit cluster, per time frame, as the share of the frame's periodic time that falls
 * inside the observation window.
 */
class LoiScorer {

    /**
     * Score a cluster for a time frame
     *
     * @param timeFrame window frame
     * @param cluster cluster
     * @return location of interest, consisting of cluster id, total number of seconds spent in the cluster
     * and score of the cluster, relative to the duration of the maximum window allowed; null if the score is zero
     */
    private LOILocationOfInterest.LOILocationOfInterestObject scoreCluster(LOITimeFrame timeFrame, LOIVisitCluster cluster, Long firstReceivedVisitTimestampSeconds){

        /* ----- FIND MAX WINDOW DURATION ----- */

        Long currentTimestamp = TimeUnit.MILLISECONDS.toSeconds(TimeFormatter.currentAdjustedMillis());

        // The window is capped by the retention duration and by the time since the first received
        // visit, so time before any visit was received never counts. For example, a first visit 2
        // days ago with 7 days of retention gives a 2-day window.
        long maxWindow = Math.min(
                currentTimestamp - firstReceivedVisitTimestampSeconds,
                (long) timeFrame.getRetentionDuration().duration
        );

        /* ----- CALCULATE OBSERVATION WINDOW BOUNDARIES ----- */

        Long frameStart = TimeUnit.MILLISECONDS.toSeconds(TimeFormatter.currentAdjustedMillis()) - maxWindow;
        Long frameEnd   = TimeUnit.MILLISECONDS.toSeconds(TimeFormatter.currentAdjustedMillis());

        /* ----- CALCULATE DURATION OF TIME FRAME RELATIVE TO INTERVALS ----- */

        UtilityRange.Interval rangeOfInterest = new UtilityRange.Interval(
                new UtilityRange.Duration(frameStart),
                new UtilityRange.Duration(frameEnd)
        );


        /* ----- CALCULATE THE MAX DURATION WITHIN THE TIME FRAME ----- */

        double maxDuration = rangeOfInterest.constrainedDuration(timeFrame.getPeriodicInterval()).duration;

        /* ----- CALCULATE TOTAL TIME --- */

        Set<LOIVisitCluster.LOIVisitClusterObject> visits = cluster.getVisits(frameStart, frameEnd);

        // Score is visit time within the periodic interval divided by the interval's total time in
        // the window. For example, 3 h out of 10 h gives 0.3. A zero maxDuration gives 0 instead
        // of dividing.
        double clusterDuration = 0;

        for(LOIVisitCluster.LOIVisitClusterObject currentVisit : visits){

            UtilityRange.Interval visitInterval = new UtilityRange.Interval(
                    new UtilityRange.Duration(currentVisit.getTimestampOffset()),
                    new UtilityRange.Duration(currentVisit.getTimestampEnd())
            );

            clusterDuration += visitInterval.constrainedDuration(timeFrame.getPeriodicInterval()).duration;
        }

        /* ----- SCORE CLUSTER ----- */

        double score = (maxDuration > 0 ) ? (double) clusterDuration / maxDuration : 0;

        Logger.debug("LOI-MANAGER-SCORING", "Cluster id: " + cluster.getId() + ", score: " + score + ", visits duration: " + clusterDuration +
                ", max window duration: " + maxDuration);

        /* ----- BUILD VALUE OF INTEREST ----- */

        if (score != 0) {
            // Only non-zero scores produce an entry; the duration is narrowed to float.
            return new LOILocationOfInterest.LOILocationOfInterestObject(cluster.getId(),(float) clusterDuration,
                    cluster.getArea().getCenter().getLat(), cluster.getArea().getCenter().getLng(),score);
        }
        return null;
    }

    Set<LOILocationOfInterest> scoreClusters(Set<LOIVisitCluster> clusters, Set<LOITimeFrame> timeFrames, Long firstReceivedVisitTimestampSeconds){

        Set<LOILocationOfInterest> locationOfInterestSets = new ArraySet<>();

        for(LOITimeFrame timeFrame : timeFrames){

            // A time frame whose class maps to no type is skipped entirely.
            LOITimeFrame.Type type = LOITimeFrame.Type.getTypeFromClass(timeFrame.getClass());

            if (type == null) {
                continue;
            }

            Logger.debug("LOI-MANAGER-SCORING", "Calculating score set for type " + type.name());

            LOILocationOfInterest currentLocationOfInterest = new LOILocationOfInterest(type);

            for(LOIVisitCluster cluster: clusters){
                LOILocationOfInterest.LOILocationOfInterestObject locationOfInterestValue = scoreCluster(timeFrame, cluster, firstReceivedVisitTimestampSeconds);
                if (locationOfInterestValue != null) {
                    currentLocationOfInterest.add(locationOfInterestValue);
                }
            }

            // A set is added for every recognized type, even when no cluster scored.
            locationOfInterestSets.add(currentLocationOfInterest);

        }



        return locationOfInterestSets;

    }
}
