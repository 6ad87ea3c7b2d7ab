package com.weldator.android;

import androidx.collection.ArraySet;

import java.util.Set;

/**
 * This class is specialized in filtering visits and extracting those that are useful.
 */
class InterestFilter {

    private static final String LOG_TAG = "LOI-MANAGER-DECISION";

    /**
     * Decides which locations of interest to index.
     * The operation is performed using visit lengths and scores.
     * <p>
     * For each candidate location of interest the method decides which of the visits are interesting:
     * <p>
     * 1) Filter out visits that are too short
     * <p>
     * 2) Among the remaining visits, keep those which have score greater than a given threshold
     * <p>
     * 3) Among the remaining visits, also add the one with the highest score as the primary one
     *
     * @param candidateLOIsMap the candidate locations of interest
     * @return the final set of location of interests to add to the knowledge base
     */
    Set<LOILocationOfInterest> filterInterests(Set<LOILocationOfInterest> candidateLOIsMap) {

        // A type gets an entry only if at least one of its visits survives.
        Set<LOILocationOfInterest> loiMap = new ArraySet<>();

        for (LOILocationOfInterest candidateLocationOfInterest : candidateLOIsMap) {

            // Duration and score thresholds come from the type's own time frame, so they differ
            // per type.
            LOITimeFrame timeFrame = candidateLocationOfInterest.getType().newTimeFrameInstance();
            LOILocationOfInterest filteredLocationOfInterest = new LOILocationOfInterest(candidateLocationOfInterest.getType());

            LOILocationOfInterest.LOILocationOfInterestObject higherVisitScore = null;

            Logger.debug(LOG_TAG, "Checking location of interest for type " + filteredLocationOfInterest.getType());

            if (candidateLocationOfInterest.isEmpty()) {
                Logger.debug(LOG_TAG, "There are not candidates");
            } else if (candidateLocationOfInterest.getItems().size() == 1) {
                Logger.debug(LOG_TAG, "There is 1 candidate");
            } else {
                Logger.debug(LOG_TAG, "There are " + candidateLocationOfInterest.getItems().size() + " candidates");
            }

            //1)filter out visits that are too short
            for (LOILocationOfInterest.LOILocationOfInterestObject candidate : candidateLocationOfInterest.getItems()) {

                LOILocationOfInterest.LOILocationOfInterestObject candidateObject = candidate.copy();

                // Strictly greater, so a visit exactly as long as the minimum is discarded.
                boolean lengthCondition = candidateObject.getVisitDuration() > timeFrame.getMergeDuration().duration;
                if (!lengthCondition) {
                    Logger.debug(LOG_TAG, "Discarding candidate location of interest, duration: " + candidateObject.getVisitDuration() + ", min time: " + timeFrame.getMergeDuration().duration);
                    continue;
                }

                //2)Filter out by score
                if (null == higherVisitScore || candidateObject.getScore() > higherVisitScore.getScore()) {
                    higherVisitScore = candidateObject;
                }

                // The score threshold is read from getMinVisitDuration().duration. The test is strict, so
                // a score equal to it fails.
                boolean scoreCondition = candidateObject.getScore() > timeFrame.getMinVisitDuration().duration;
                if (scoreCondition) {
                    //new location of interest
                    filteredLocationOfInterest.add(candidateObject);
                    Logger.debug(LOG_TAG, "Identified new location of interest: " + candidateObject.toString());
                } else {
                    Logger.debug(LOG_TAG, "Discarding candidate location of interest, score: " + candidateObject.getScore() + ", min score: " + timeFrame.getMinVisitDuration().duration);
                }
            }

            // The best visit is added even below the score threshold. It can be passed to add a
            // second time when it already met that threshold.
            if (higherVisitScore != null) {
                filteredLocationOfInterest.add(higherVisitScore);
                Logger.debug(LOG_TAG, "Identified primary location of interest: " + higherVisitScore.toString());
            }

            if (!filteredLocationOfInterest.isEmpty()) {
                loiMap.add(filteredLocationOfInterest);
            }
        }

        return loiMap;
    }
}
