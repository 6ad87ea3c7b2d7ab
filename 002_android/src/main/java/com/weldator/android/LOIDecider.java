/*
 * Filters candidate locations of interest group by group. For each input group it keeps the items
 * whose visit lasted longer than the type's merge duration and whose score exceeds the type's
 * minimum visit duration. It also adds the highest-scoring item among those long enough visits as
 * the primary location. Both thresholds come from a time frame built from the group's type, and
 * groups left with no items are dropped from the returned set.
 */
package com.weldator.android;

import androidx.collection.ArraySet;

import java.util.Iterator;
import java.util.Set;

class LOIDecider {

    Set<LOILocationOfInterest> decideLocations(Set<LOILocationOfInterest> candidateLOIsMap) {
        /* sets to be returned */
        Set<LOILocationOfInterest> selectedLOIs = new ArraySet<>();

        /* decides primary location of interests */
        for(Iterator<LOILocationOfInterest> iterator = candidateLOIsMap.iterator(); iterator.hasNext(); ) {
            LOILocationOfInterest element = iterator.next();

            // Supplies both thresholds used below; a new time frame is built for each group's
            // type.
            LOITimeFrame tf = element.getType().newTimeFrameInstance();

            LOILocationOfInterest candidateLOI = element;
            LOILocationOfInterest chosenLOI = new LOILocationOfInterest(element.getType());
            LOILocationOfInterest.LOILocationOfInterestObject altLOI = null;

            Logger.debug("LOI-MANAGER-DECISION", "Checking location of interest for type " + chosenLOI.getType());
            if(candidateLOI.isEmpty())
                Logger.debug("LOI-MANAGER-DECISION", "There are not candidates");
            else
                if(candidateLOI.getItems().size() == 1)
                    Logger.debug("LOI-MANAGER-DECISION", "There is 1 candidate");
                else
                    Logger.debug("LOI-MANAGER-DECISION", "There are " + candidateLOI.getItems().size() + " candidates");
            for(LOILocationOfInterest.LOILocationOfInterestObject candidate : candidateLOI.getItems()) {
                LOILocationOfInterest.LOILocationOfInterestObject candidateLOIObject = candidate.copy();

                // The comparison is strictly greater, so a visit exactly as long as the merge
                // duration is discarded.
                if(candidateLOIObject.getVisitDuration() > tf.getMergeDuration().duration) {
                    // Ties keep the earlier candidate, because a later one must score strictly
                    // higher to replace it.
                    if(altLOI == null || candidateLOIObject.getScore() > altLOI.getScore())
                        altLOI = candidateLOIObject;
                    if(candidateLOIObject.getScore() > tf.getMinVisitDuration().duration) {
                        chosenLOI.add(candidateLOIObject);
                        Logger.debug("LOI-MANAGER-DECISION", "Identified new location of interest: " + candidateLOIObject.toString());
                    } else {
                        Logger.debug("LOI-MANAGER-DECISION", "Discarding candidate location of interest, score: " + candidateLOIObject.getScore() + ", min score: " + tf.getMinVisitDuration().duration);
                    }
                } else {
                    Logger.debug("LOI-MANAGER-DECISION", "Discarding candidate location of interest, duration: " + candidateLOIObject.getVisitDuration() + ", min time: " + tf.getMergeDuration().duration);
                }
            }

            // The primary is added even when its score failed the minimum check, so any group with
            // at least one long enough visit yields a result.
            if(altLOI != null) {
                chosenLOI.add(altLOI);
                Logger.debug("LOI-MANAGER-DECISION", "Identified primary location of interest: " + altLOI.toString());
            }

            if(!chosenLOI.isEmpty())
                selectedLOIs.add(chosenLOI);
        }

        return selectedLOIs;
    }

}
