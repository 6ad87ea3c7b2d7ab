/*
 * Tracks a device's movement as a small state machine that turns each incoming Position into an
 * ordered list of PUSH and CONFIRMATION tasks. onPositionReceived is the entry point: it caps
 * nested detections, sets the position's average speed, then dispatchByState routes it to the
 * handler for the stored state (STATIONING, PL, MOVING, PS or UNKNOWN). Handlers often change
 * state and re-dispatch the same position. The state string, the last accepted position and an
 * optional waiting position live in two PersistentObjectMap instances and are reread on every
 * access, so each handler sees the writes of the one before it. Distances, speeds, speed changes
 * and elapsed times are classified against the nested range enums.
 */
package com.weldator.android;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Outside callers drive the machine through onPositionReceived and read it through
 * getLastAccepted; every handler is private.
 */
final class MovementStateController {
    
    /**
     * Read only for the accuracy settings' target distance, used by isBeyondPushDistance and
     * isFarFromLastAccepted.
     */
    private final WeldaTorService service;
    
    /**
     * Written only under the LAST_ACCEPTED and WAITING key names; the TypeToken gives the map the
     * stored shape.
     */
    private final PersistentObjectMap<Position> positionStore;
 
    /**
     * Written only under the STATE key; its value is one of the strings that dispatchByState
     * switches on.
     */
    private final PersistentObjectMap<String> stateStore;
                
    MovementStateController(final WeldaTorService service) {
        
        this.service = service;
    
        this.positionStore = new PersistentObjectMap<Position>(
                new TypeToken<LinkedHashMap<String, Position>>() {},
                "com.weldator.position.movement.positions.v3"
        );
        
        this.stateStore = new PersistentObjectMap<String>(
                new TypeToken<LinkedHashMap<String, String>>() {},
                "com.weldator.position.movement.state.v3"
        );
        
        // Guarantees a non-null state before any dispatch, since a switch on a null String throws.
        // UNKNOWN makes the first position be pushed as the new last accepted.
        if(this.getState() == null) {
            
            Logger.warning("MSC", "No movement state set yet");
            this.setState("UNKNOWN");
        } else {
            Logger.info("MSC", "Loaded state: " + this.getState());
        }
        
        this.restoreElapsedTimes();
    }
    
    /**
     * Calls resetElapsedRealTime on the stored last accepted and waiting positions, when present,
     * so the elapsedRealTime differences taken later in computeConfidenceDecreaseDueToElapsedTime
     * and handleOnProbablyStopping start from the value that reset sets.
     */
    private void restoreElapsedTimes() {
        
        if(this.getLastAccepted() != null) {
            Logger.info("MSC", "Loaded last accepted: " + this.getLastAccepted().toString());
            this.getLastAccepted().resetElapsedRealTime();
        }
        
        if(this.getWaiting() != null) {
            Logger.info("MSC", "Loaded on waiting: " + this.getWaiting().toString());
            this.getWaiting().resetElapsedRealTime();
        }
    }
    
    /**
     * Runs before each dispatch. Once the last accepted position carries 200 or more nested
     * detections, forcing UNKNOWN makes dispatchByState push the incoming position as a fresh last
     * accepted instead of confirming the old one again. A null list or a missing last accepted
     * leaves the state alone.
     */
    private void enforceNestedDetectionLimit(){
            
        final Position lA = this.getLastAccepted();
        
        if(lA != null && lA.nestedDetections != null &&
                lA.nestedDetections.size() >= 200){
            
            Logger.debug("MSC", "Nested detection limit reached for last accepted, setting state to UNKNOWN");
            this.setState("UNKNOWN");
        }
    }
    
    /**
     * Positions older than what is already tracked are dropped here. Handlers may change the state
     * and call back into this method with the same position, so one call can run several handlers
     * in turn; a state string not listed produces no task.
     */
    private void dispatchByState(final ProcessResult pr, final Position current) {
        
        if(!this.isNewerThanTracked(current)) return;
        
        switch (this.getState()) {
        
        case "STATIONING":
            this.handleOnVisit(pr, current);
            break;
        
        case "PL":
            this.handleOnProbablyLeaving(pr, current);
            break;
        
        case "MOVING":
            this.handleOnMoving(pr, current);			
            break;
        
        case "PS":
            this.handleOnProbablyStopping(pr, current);
            break;
        
        // First position after start-up or after the nested-detection cap: it becomes the last
        // accepted and the machine enters STATIONING without any distance checks.
        case "UNKNOWN":
            this.pushPosition(pr, current);
            this.setState("STATIONING");
        }
    }
    
    /**
     * Rejects null and any position detected strictly before the confirmedAt of the waiting or
     * last accepted position; equal times pass, which is why handleOnMoving separately guards a
     * zero elapsed time.
     */
    private boolean isNewerThanTracked(final Position current) {
        
        if(current == null) return false;
    
        final Position waiting = this.getWaiting();
        if(waiting != null && current.detectedAt < waiting.confirmedAt) return false;
        
        final Position lA = this.getLastAccepted();
        if(lA != null && current.detectedAt < lA.confirmedAt) return false;
        
        return true;
    }

    /**
     * Piecewise rule whose numerator grows by 1, 3 and 6 per unit of distance in the bands beyond
     * 50, and is continuous at the joins: at 100 both formulas give 75/100, at 500 both give
     * 1275/500. Example: distance 200 gives (75 + 3 * 100) / 200 = 1.875. Negative input logs and
     * returns 0.
     */
    private double confidenceFromDistance(final double distance) {

        if (distance < 0) {
            Logger.error("LOGGER", "distance must be higher than 0");
            return 0;
        }

        if (distance <= 50.0) {
            return 0.5;
        } else if (distance <= 100) {
            return (25.0 + 1.0 * (distance - 50.0)) / distance;
        } else if (distance <= 500) {
            return (75.0 + 3.0 * (distance - 100.0)) / distance;
        } else {
            return (1275.0 + 6.0 * (distance - 500.0)) / distance;
        }
    }

    /**
     * Divides the distance by confidenceFromDistance and treats the quotient as seconds, which
     * equals distance squared over the band numerator. Examples: 30 gives 30 / 0.5 = 60 s, so
     * 60000 ms; 200 gives 200 / 1.875 = 106.67, truncated to 106 s, so 106000 ms. Zero confidence,
     * from a negative distance, yields 0.
     */
    private long estimateTravelTimeMillis(final double distance) {

        final double confidenceFromDistance = this.confidenceFromDistance(distance);
        final long ret;

        if (confidenceFromDistance != 0.0) ret = TimeUnit.SECONDS.toMillis(
                (long) (distance / confidenceFromDistance)
        );
        else ret = 0;

        return ret;
    }

    /**
     * Maps the elapsedRealTime difference from the last accepted position onto TimeRange: bands up
     * to HIGH add nothing, VERY_HIGH adds 1 and the later bands add 2 to the confidence passed on
     * by handleOnVisit. The last accepted position is dereferenced directly, so callers must have
     * checked it exists. A difference that find cannot place is logged and adds 0.
     */
    private long computeConfidenceDecreaseDueToElapsedTime(final Position current) {

        final Position lastAccepted = this.getLastAccepted();
        final long elapsedTimeFromLastAccepted = current.elapsedRealTime - lastAccepted.elapsedRealTime;
        final RangeLookup rangeLookup = new RangeLookup();
        final TimeRange timeRangeFromLastAccepted = rangeLookup.find(elapsedTimeFromLastAccepted, TimeRange.values());

        if (timeRangeFromLastAccepted == null) {
            Logger.error("MSC", "Unexpected Error: null timeRangeFromLastAccepted in" +
                    " computeConfidenceDecreaseDueToElapsedTime().\nLast Accepted: " + lastAccepted.toString() +
                    "\nCurrent: " + current.toString());

            return 0;
        }

        switch(timeRangeFromLastAccepted){

        case VERY_LOW:
        case LOW:
        case MEDIUM:
        case SLIGHTLY_HIGH:
        case HIGH:
            return 0;

        case VERY_HIGH:
            return 1;

            default:
                return 2;
        }
    }

    /**
     * True when the distance exceeds half the configured target distance; for example, with a
     * target of 40 any distance above 20 makes handleOnMoving push.
     */
    private boolean isBeyondPushDistance(final double distance){

        final double targetDistance = this.service.settings.accuracy.getTargetDistance();

        Logger.debug("MSC", "targetDistance (0.5): " + targetDistance);

        return distance > targetDistance * 0.5;
    }
    
    /**
     * A position counts as far when it lies beyond DistanceRange.VERY_LOW's upper bound of 10, or
     * beyond a quarter of the target distance. Example: with a target of 20, a distance of 6 gives
     * 6 / 20 = 0.3 > 0.25, so true even though 6 is under 10.
     */
    private boolean isFarFromLastAccepted(final Position p) {
    	
    	final double targetDistance = this.service.settings.accuracy.getTargetDistance();
        final double distance = p.distanceTo(this.getLastAccepted());
    	
    	if(distance > DistanceRange.VERY_LOW.getMax()) {
    	
            Logger.info("MSC", "Distance from LA is: " + distance);
            return true;
    		
    	} else if((distance / targetDistance) > 0.25) {
    	
            Logger.info("MSC", "Distance from LA is: " + distance + ", target distance is: " + targetDistance);
            return true;
    	}
    	
    	return false;
    }
    
    /**
     * Compares speedIncrease of p relative to the waiting position with the SpeedChangeRange
     * bounds: below -0.3 (SIGNIFICANT_DECREASE max) or above 0.5 (SIGNIFICANT_INCREASE min) counts
     * as significant. Anything in between, slight changes included, does not, and neither does a
     * missing waiting position.
     */
    private boolean isSpeedChangeSignificant(final Position p) {
	
    	if(this.getWaiting() == null) {
            Logger.info("MSC", "No position in waiting state");
            return false;
        }

    	final double speedIncreaseFromWaiting = p.speedIncrease(this.getWaiting());
                
        Logger.info("MSC", "speed increase: " + speedIncreaseFromWaiting);
                
        if(speedIncreaseFromWaiting < SpeedChangeRange.SIGNIFICANT_DECREASE.getMax()) {
            
            Logger.info("MSC", "speed increase lower than significant decrease");
            return true;
        
        } else if(speedIncreaseFromWaiting > SpeedChangeRange.SIGNIFICANT_INCREASE.getMin()) {
        	
            Logger.info("MSC", "speed increase higher than significant increase");
            return true;
        }
        
        return false;
    }
    
    /**
     * Sets the incoming position's average speed from the most recent tracked point: the waiting
     * position when there is one, otherwise the last accepted. With neither, the position keeps
     * the average speed it arrived with.
     */
    private void updateAverageSpeed(final Position current) {
        
        Position prev = this.getLastAccepted();
        
        final Position waiting = this.getWaiting();
        if(waiting != null) prev = waiting;
        
        if(prev != null) current.setAverageSpeedFromPrevious(prev);
    }

    /**
     * Handles a position while stationed at the last accepted one, chosen by distance band. Within
     * VERY_LOW the visit is simply confirmed with this detection. LOW confirms the visit up to an
     * estimated departure time and parks the position as waiting in PL. MEDIUM and HIGH confirm,
     * push the position and switch to MOVING. A missing last accepted or an unclassifiable
     * distance falls back to pushing and MOVING.
     */
    private void handleOnVisit(final ProcessResult pr, final Position current){

        if(this.getLastAccepted() == null){

            Logger.error("MSC", "Unexpected Error: No Last accepted found in handleOnVisit()");
            this.pushAndReturnToMoving(pr, current);
            return;
        }

        final double distance = current.distanceTo(this.getLastAccepted());
        final RangeLookup rangeLookup = new RangeLookup();

        final DistanceRange distanceRangeFromLastAccepted = rangeLookup.find(distance, DistanceRange.values());
        // Departure estimate used to backdate the confirmation: for a LOW distance of 30 the
        // estimate is 60000, so the visit is confirmed at detectedAt minus 60000.
        final long estimatedTravelTime = this.estimateTravelTimeMillis(distance);
        final long confidenceDecrease = this.computeConfidenceDecreaseDueToElapsedTime(current);

        if(distanceRangeFromLastAccepted == null){

            Logger.error("MSC", "Unexpected Error: null rangeFromLastAccepted in handleOnVisit().\nLast accepted: " +
                    this.getLastAccepted().toString() + "\nCurrent: " + current.toString());

            this.pushAndReturnToMoving(pr, current);
            return;
        }

        Logger.debug("MSC", "rangeFromLastAccepted: " + distanceRangeFromLastAccepted.name());

        switch(distanceRangeFromLastAccepted){

            case MINIMUM:
            case VERY_LOW:
                Logger.debug("MSC", "Confirming current VISIT");
                this.confirmWithDetection(pr, current, 1 + confidenceDecrease);
                break;

            case LOW:
                Logger.debug("MSC", "Confirming current VISIT. Putting current in Waiting. Go to PL");
                this.confirmLastAccepted(pr, current.detectedAt - estimatedTravelTime, 1 + confidenceDecrease);
                this.setWaiting(current);
                this.setState("PL");
                break;

            case MEDIUM:
                Logger.debug("MSC", "Confirming current VISIT. Pushing current. Go to MOVING");
                // The waiting slot is cleared first, so after the push only the new last accepted
                // is tracked.
                this.discardWaiting();
                this.confirmLastAccepted(pr, current.detectedAt - estimatedTravelTime, 1 + confidenceDecrease);
                this.setState("MOVING");
                this.pushPosition(pr, current);
                break;

            case HIGH:
                Logger.warning("MSC", "High distance while in VISIT");
                Logger.debug("MSC", "Pushing current. Go to MOVING");
                this.discardWaiting();
                // A HIGH jump confirms with a base confidence of 2 instead of 1.
                this.confirmLastAccepted(pr, current.detectedAt - estimatedTravelTime, 2 + confidenceDecrease);
                this.setState("MOVING");
                this.pushPosition(pr, current);
                break;
        }
    }

    /**
     * In PL a position a little away from the visit is parked as waiting, and the next position
     * decides. Back within VERY_LOW of the visit confirms the visit with the waiting position;
     * still LOW from the visit and close to the waiting one turns into PS; LOW but away from the
     * waiting one also confirms the visit; anything farther pushes the waiting position and
     * continues as MOVING. Every switch branch re-dispatches current under the new state.
     */
    private void handleOnProbablyLeaving(final ProcessResult pr, final Position current){

        if(this.getWaiting() == null){

            Logger.error("MSC", "Unexpected Error: null Waiting Position while in state: PL");
            this.pushAndReturnToMoving(pr, current);
            return;
        }

        if(this.getLastAccepted() == null){

            Logger.error("MSC", "Unexpected Error: No Last accepted found in handleOnProbablyLeaving()");
            this.pushAndReturnToMoving(pr, current);
            return;
        }

        final float distanceFromLastAccepted = current.distanceTo(this.getLastAccepted());
        final DistanceRange distanceRangeFromLastAccepted = new RangeLookup().find(distanceFromLastAccepted, DistanceRange.values());

        final float distanceFromWaiting = current.distanceTo(this.getWaiting());
        final DistanceRange distanceRangeFromWaiting = new RangeLookup().find(distanceFromWaiting, DistanceRange.values());

        if(distanceRangeFromLastAccepted == null){

            Logger.error("MSC", "Unexpected Error: null rangeFromLastAccepted in handleOnProbablyLeaving().\nLast accepted: " +
                    this.getLastAccepted().toString() + "\nCurrent: " + current.toString());

            this.pushAndReturnToMoving(pr, current);
            return;
        }

        if(distanceRangeFromWaiting == null){

            Logger.error("MSC", "Unexpected Error: null rangeFromWaiting in handleOnProbablyLeaving().\nWaiting: " +
                    this.getWaiting().toString() + "\nCurrent: " + current.toString());

            this.pushAndReturnToMoving(pr, current);
            return;
        }

        Logger.debug("MSC", "rangeFromLastAccepted: " + distanceRangeFromLastAccepted.name());
        Logger.debug("MSC", "rangeFromWaiting: " + distanceRangeFromWaiting.name());

        switch(distanceRangeFromLastAccepted){

            case MINIMUM:
            case VERY_LOW:

                Logger.debug("MSC", "Return to previous VISIT");
                // popWaiting removes and returns the waiting position, so STATIONING then handles
                // current with the slot empty.
                this.confirmWithDetection(pr, this.popWaiting(), 1);
                this.setState("STATIONING");
                this.dispatchByState(pr, current);
                break;

            case LOW:

                switch(distanceRangeFromWaiting){

                    case MINIMUM:
                    case VERY_LOW:

                        // The waiting position stays in its slot here, because
                        // handleOnProbablyStopping reads it as the stop candidate.
                        this.setState("PS");
                        this.dispatchByState(pr, current);
                        break;

                    default:

                        this.confirmWithDetection(pr, this.popWaiting(), 1);
                        this.setState("STATIONING");
                        this.dispatchByState(pr, current);
                        break;
                }
                break;

            default:

            Logger.debug("MSC", "Pushing the waiting position. Go to MOVING. Handling current as it had been received on MOVING");
            // The waiting position becomes the last accepted, so handleOnMoving measures current
            // from it rather than from the old visit.
            this.pushPosition(pr, this.popWaiting());
            this.setState("MOVING");
            this.dispatchByState(pr, current);
            break;
        }
    }

    /**
     * While moving, first resolves the waiting slot, then decides between stopping (STATIONING or
     * PS), pushing, or keeping current as the new waiting position. Order matters: pushing the
     * waiting position replaces the last accepted, so every later distance, speed and time check
     * below is measured against it.
     */
    private void handleOnMoving(final ProcessResult pr, final Position current){

        if(this.getLastAccepted() == null){

            Logger.error("MSC", "Unexpected Error: No Last accepted found in handleOnMoving()");
            this.pushAndReturnToMoving(pr, current);
            return;
        }

        // If there is a position in waiting, check the speed change
        // (with respect to the waiting one)
        Logger.debug("MSC", "Checking the waiting position");

        if(this.getWaiting() != null) {

            if(this.isSpeedChangeSignificant(current)) {

                Logger.debug("MSC", "Pushing the waiting position");
                this.pushPosition(pr, this.popWaiting());
            } else {

                // Without a significant speed change the waiting point is dropped and produces no
                // task.
                Logger.debug("MSC", "Discarding the waiting position");
                this.discardWaiting();
            }
        } else {
            Logger.debug("MSC", "No position in waiting state");
        }

        // A very slow average speed from the last accepted (below 0.5) means the device is treated
        // as stationed there, and STATIONING handles current.
        if (this.getLastAccepted().averageSpeedFrom(current) < SpeedRange.VERY_LOW.getMax()) {

            Logger.debug("MSC", "Avg speed VERY_LOW. Go on VISIT and handle the position there");
            this.setState("STATIONING");
            this.dispatchByState(pr, current);
            return;
        }

        // dispatchByState already rejected positions detected before the last accepted's
        // confirmedAt, so only the zero case needs a guard here.
        final long elapsedTimeFromLastAccepted = current.detectedAt - this.getLastAccepted().confirmedAt;

        if(elapsedTimeFromLastAccepted == 0){

            Logger.error("MSC", "Received duplicated position in handleOnMoving()");
            return;
        }

        final double distanceFromLastAccepted = current.distanceTo(this.getLastAccepted());

        // Under 1 in distance the position is treated as the same place as the last accepted.
        if (distanceFromLastAccepted < 1.0) {

            Logger.debug("MSC", "Distance from last accepted 0 (<1m): go on VISIT");
            this.setState("STATIONING");
            this.dispatchByState(pr, current);
            return;
        }

        // Elapsed time longer than the estimated travel time: the device has probably stopped
        final long estimateTravelTime = this.estimateTravelTimeMillis(distanceFromLastAccepted);
        // Taking longer than the estimated travel time implies a stop along the way. Example: a
        // distance of 30 gives an estimate of 60000, and an elapsed time of 90000 exceeds it.
        if(elapsedTimeFromLastAccepted > estimateTravelTime){

            if(distanceFromLastAccepted > DistanceRange.VERY_LOW.getMax()){

                Logger.debug("MSC", "elapsedTime > estimated travel time from last accepted" +
                        " and distance > distance at very low");
                this.setState("STATIONING");
                this.dispatchByState(pr, current);
            } else {

                Logger.debug("MSC", "elapsedTime > estimated travel time from last accepted" +
                        " and distance <= distance at very low");

                // The copy is dated to lastAccepted.confirmedAt plus the estimate, when the
                // estimated travel would have ended, and becomes the stop candidate for PS;
                // current itself is then handled by PS against it.
                final Position onWaitCopy = current.copy();
                onWaitCopy.detectedAt = this.getLastAccepted().confirmedAt + estimateTravelTime;
                onWaitCopy.confirmedAt = onWaitCopy.detectedAt;
                this.setWaiting(onWaitCopy);
                this.setState("PS");
                this.dispatchByState(pr, current);
            }

            return;
        }

        // Check whether the distance from last accepted is HIGHER than min distance to push.
        // Here distanceFromLastAccepted > 0 (as verified in the upper lines).
        if (this.isBeyondPushDistance(distanceFromLastAccepted)) {

            Logger.debug("MSC", "Distance from last Accepted HIGHER than min distance to push");
            Logger.debug("MSC", "Pushing current. Keep on MOVING");
            this.pushPosition(pr, current);
            this.setState("MOVING");
            return;
        } 

        Logger.debug("MSC", "Distance from last Accepted LOWER than min distance to push. Checking whether to go on PS");

        final double speedIncreaseFromLastAccepted = current.speedIncrease(this.getLastAccepted());

        // A significant slowdown relative to the last accepted (below -0.3) with a distance under
        // 35 parks current as waiting in PS; a slowdown at 35 or more falls through to the next
        // check.
        if(speedIncreaseFromLastAccepted < SpeedChangeRange.SIGNIFICANT_DECREASE.getMax()) {

            Logger.info("MSC", "Significant speed decrease");

            if(distanceFromLastAccepted < DistanceRange.LOW.getMax()) {

                Logger.debug("MSC", "Distance LOW (or lower). Go to PS");
                Logger.debug("MSC", "Putting current on waiting");
                this.setWaiting(current);
                this.setState("PS");
                return;
            } else {
                Logger.info("MSC", "Distance above LOW. checking other conditions");
            }
        }

        // Close (under 10) and slow (average speed under 0.5) also counts as stopping, even
        // without a significant slowdown.
        if(distanceFromLastAccepted < DistanceRange.VERY_LOW.getMax() && current.averageSpeed.value < SpeedRange.VERY_LOW.getMax()){

            Logger.info("MSC", "Distance VERY_LOW & speed VERY_LOW. Go to PS");
            Logger.debug("MSC", "Putting current on waiting");
            this.setWaiting(current);
            this.setState("PS");
            return;
        }

        // Nothing of the above has been checked >> stay in the moving state
        // See if to put in waiting based on the distance
        Logger.debug("MSC", "Conditions to go on PS not satisfied. Checking whether to put the current in waiting");

        // Otherwise the state stays MOVING. Current is kept as waiting only when far enough from
        // the last accepted, and the next MOVING position decides whether it is pushed or
        // discarded.
        if(this.isFarFromLastAccepted(current)) {
            Logger.debug("MSC", "Put current in waiting");
            this.setWaiting(current);
        }
    }


    /**
     * In PS the waiting slot holds a candidate stop, and the speed from it to current picks the
     * branch. Above 1.0 resumes MOVING. Between 0.5 and 1.0 the distance decides whether to
     * resume, shift the candidate or merge. At or below 0.5 the candidate is accepted as a stop,
     * and distance and elapsed time decide whether current is pushed too or handled again in
     * STATIONING.
     */
    private void handleOnProbablyStopping(final ProcessResult pr, final Position current) {

        final Position onWaitPosition = this.getWaiting();

        if(onWaitPosition == null){

            Logger.error("MSC", "Unexpected Error: null Waiting Position while in state: PS");
            this.pushAndReturnToMoving(pr, current);
            return;
        }

        final Position lastAccepted = this.getLastAccepted();

        if(lastAccepted == null){

            Logger.error("MSC", "Unexpected Error: No Last accepted found in handleOnProbablyStopping()");
            this.pushAndReturnToMoving(pr, current);
            return;
        }

        final float distanceFromOnWait = current.distanceTo(onWaitPosition);
        final double speedFromOnWait = onWaitPosition.averageSpeedFrom(current);

        Logger.info("MSC", "Speed wrt on wait: " + speedFromOnWait);

        if(speedFromOnWait > SpeedRange.LOW.getMax()){

            Logger.debug("MSC", "Speed wrt on wait higher than LOW");
            this.returnToMoving(pr, current);
        } else if(speedFromOnWait > SpeedRange.VERY_LOW.getMax()){

            Logger.debug("MSC", "Speed wrt on wait higher than VERY_LOW");

            // Beyond 35 from the candidate the device is treated as moving again.
            if(distanceFromOnWait > DistanceRange.LOW.getMax()){

                Logger.debug("MSC", "Distance from on wait higher than LOW");
                this.returnToMoving(pr, current);
            } else if(distanceFromOnWait > DistanceRange.MINIMUM.getMax()){

                Logger.debug("MSC", "Distance from on wait higher than VERY_LOW");
                Logger.debug("MSC", "Current in waiting. Keep on PS");
                // Between 5 and 35: the old candidate is pushed and current becomes the new
                // candidate, still in PS.
                this.pushPosition(pr, onWaitPosition);
                this.setWaiting(current);
            } else {

                // Replace the waiting position with the midpoint between it and the current one
                final Position onWaitAverageCopy = onWaitPosition.copy();
                onWaitAverageCopy.lng = PermissionChecker.averageLongitude(onWaitPosition.lng, current.lng);
                onWaitAverageCopy.lat = (onWaitAverageCopy.lat + current.lat)/2;
                // The merged point's average speed is recomputed from the last accepted, since its
                // coordinates changed.
                onWaitAverageCopy.setAverageSpeedFromPrevious(lastAccepted);
                this.setWaiting(onWaitAverageCopy);
            }
        } else{

            Logger.debug("MSC", "Speed wrt on wait visit VERY_LOW (or lower)");

            final DistanceRange distanceRangeFromOnWait = new RangeLookup().find(distanceFromOnWait, DistanceRange.values());

            if(distanceRangeFromOnWait == null){

                Logger.error("MSC", "Unexpected Error: null distanceRangeFromOnWait in" +
                        " handleOnProbablyStopping().\nOn Wait: " + onWaitPosition.toString() +
                        "\nCurrent: " + current.toString());

                this.pushAndReturnToMoving(pr, current);
                return;
            }

            Logger.debug("MSC", "distance range From on wait visit: " + distanceRangeFromOnWait.name());

            // Computed before the switch, so an unclassifiable time aborts to MOVING even for the
            // MINIMUM branch, which does not use it.
            final long elapsedTimeFromOnWait = current.elapsedRealTime - onWaitPosition.elapsedRealTime;
            final RangeLookup rangeLookup = new RangeLookup();
            final TimeRange timeRangeFromOnWait = rangeLookup.find(elapsedTimeFromOnWait, TimeRange.values());

            if (timeRangeFromOnWait == null) {

                Logger.error("MSC", "Unexpected Error: null timeRangeFromOnWait in" +
                        " handleOnProbablyStopping().\nOn wait: " + onWaitPosition.toString() +
                        "\nCurrent: " + current.toString());

                this.pushAndReturnToMoving(pr, current);
                return;
            }

            switch(distanceRangeFromOnWait){

            // Within 5 of the candidate: after the push, STATIONING measures current from that
            // same point, so it lands in the same band and is confirmed onto the new visit.
            case MINIMUM:

                Logger.debug("MSC", "On wait becomes new VISIT. Go to VISIT");
                this.pushPosition(pr, this.popWaiting());
                this.setState("STATIONING");
                this.dispatchByState(pr, current);
                break;

            case VERY_LOW:
            case LOW:
            case MEDIUM:
            case HIGH:

                // Farther but soon after the candidate (TimeRange up to MEDIUM): candidate and
                // current are pushed in that order, and STATIONING starts with current as the
                // visit, without re-dispatch.
                if(timeRangeFromOnWait == TimeRange.VERY_LOW ||
                        timeRangeFromOnWait == TimeRange.LOW ||
                        timeRangeFromOnWait == TimeRange.MEDIUM){

                    this.pushPosition(pr, this.popWaiting());
                    this.pushPosition(pr, current);
                    this.setState("STATIONING");
                } else{

                    // After a longer gap, current is instead judged by handleOnVisit against the
                    // candidate as the visit.
                    this.pushPosition(pr, this.popWaiting());
                    this.setState("STATIONING");
                    this.dispatchByState(pr, current);
                }
                break;
            }
        }
    }
        
    /**
     * Logs the previous and new values; the previous one is read straight from the store, so it is
     * null on the constructor's first call when nothing was stored.
     */
    private void setState(final String state) {

        Logger.debug("MSC", this.stateStore.get(StateKey.STATE.name()) +
                " -> " + state);

        this.stateStore.put(StateKey.STATE.name(), state);
    }
            
    private String getState() {
                
        return this.stateStore.get(StateKey.STATE.name());
    }
    
    /**
     * Handlers that mutate a Position taken from the store call this afterwards to write the
     * change back, as confirmLastAccepted does.
     */
    private void setLastAccepted(final Position p) {
        
        this.positionStore.put(StateKey.LAST_ACCEPTED.name(), p);
    }
    
    private void setWaiting(final Position current) {
        
        this.positionStore.put(StateKey.WAITING.name(), current);
    }
    
    private Position getWaiting() {
        
        return this.positionStore.get(StateKey.WAITING.name());
    }
    
    /**
     * Removes and returns the waiting position; each caller has checked earlier in its handler
     * that the slot is filled.
     */
    private Position popWaiting() {
        
        return this.positionStore.remove(StateKey.WAITING.name());
    }
    
    private void discardWaiting() {
        
        this.positionStore.remove(StateKey.WAITING.name());
    }

    /**
     * Package-private read of the current last accepted position; null until the first push.
     */
    Position getLastAccepted() {

        return this.positionStore.get(StateKey.LAST_ACCEPTED.name());
    }
    
    /**
     * Confirms the stay at the last accepted position up to the given time; a time earlier than
     * its stored confirmedAt is never applied. Callers must have checked that a last accepted
     * position exists. The mutated position is saved back and queued as a CONFIRMATION task.
     */
    private void confirmLastAccepted(final ProcessResult pr, final long time, final long confidence) {
        
        final Position lastAccepted = this.getLastAccepted();
        
        if(time < lastAccepted.confirmedAt){
            
            Logger.info("MSC", "Confirm time before current confirmedAt");
            return;
        }
        
        lastAccepted.confirmAtTime(time, confidence);
        
        Logger.info("MSC", "Confirming position: " + lastAccepted.toString());
        
        this.setLastAccepted(lastAccepted);
        pr.add(ProcessResult.Task.TaskType.CONFIRMATION, lastAccepted);
    }

    /**
     * Same guard and bookkeeping as confirmLastAccepted, but the time and detection come from the
     * given position through Position.confirmWithDetection.
     */
    private void confirmWithDetection(final ProcessResult pr, final Position current, final long confidence) {

        final Position lastAccepted = this.getLastAccepted();

        if(current.detectedAt < lastAccepted.confirmedAt){

            Logger.info("MSC", "Confirm time before current confirmedAt");
            return;
        }

        lastAccepted.confirmWithDetection(current, confidence);

        Logger.info("MSC", "Confirming position: " + lastAccepted.toString());

        this.setLastAccepted(lastAccepted);
        pr.add(ProcessResult.Task.TaskType.CONFIRMATION, lastAccepted);
    }
    
    @SuppressWarnings("WeakerAccess")
    private void pushPosition(final ProcessResult pr, final Position current) {
        
        Logger.info("MSC", "Pushing: " + current.toString());
        
        // Replacing the last accepted moves the reference point for every later distance and time
        // comparison.
        this.setLastAccepted(current);
        pr.add(ProcessResult.Task.TaskType.PUSH, current);
    }
    
    /**
     * Before re-entering MOVING, the waiting candidate is pushed only if it is far from the last
     * accepted and current shows a significant speed change from it; otherwise it is dropped.
     * handleOnMoving then handles current.
     */
    private void returnToMoving(final ProcessResult pr, final Position current) {
    
        Logger.debug("MSC", "Checking waiting. Returning to MOVING passing the current position.");
        
        if(this.getWaiting() != null) {

            if(this.isFarFromLastAccepted(this.getWaiting()) && this.isSpeedChangeSignificant(current)) {

                Logger.debug("MSC", "Pushing the waiting position");
                this.pushPosition(pr, this.popWaiting());

            } else {

                Logger.debug("MSC", "Discarding the waiting position");
                this.discardWaiting();
            }
        }
        
        this.setState("MOVING");
        this.dispatchByState(pr, current);
    }
    
    /**
     * Fallback for inconsistent stored state: current becomes the last accepted and the state
     * MOVING, without re-dispatching it.
     */
    private void pushAndReturnToMoving(final ProcessResult pr, final Position current) {
        
        this.pushPosition(pr, current);
        this.setState("MOVING");
    }
    
    /**
     * Each call returns a fresh ProcessResult with the tasks in the order the handlers produced
     * them. An empty result means the position only updated stored state or was dropped as older
     * than what is tracked.
     */
    ProcessResult onPositionReceived(final Position position) {

        Logger.debug("MSC", "Position received in state: " + this.getState());
        
        final ProcessResult pr = new ProcessResult();
        
        // Checked before dispatch, so a capped visit is replaced by this very position.
        this.enforceNestedDetectionLimit();
            
        // Set before dispatch because handleOnMoving reads current.averageSpeed.
        this.updateAverageSpeed(position);

        this.dispatchByState(pr, position);
            
        return pr;
    }
    
    /**
     * Ordered collector of tasks for one onPositionReceived call; a null task type or position is
     * logged and skipped rather than stored.
     */
    static class ProcessResult {
                
        private final LinkedList<Task> tasks = new LinkedList<Task>();
        
        @SuppressWarnings("WeakerAccess")
        void add(final Task.TaskType taskType, final Position p) {
            
            if(taskType == null || p == null) {
            
                Logger.error("MSC", "Unexpected error: null taskType or position: " + taskType + ", " + p);
                return;
            }
            
            this.tasks.add(new Task(taskType, p));
        }
        
        LinkedList<Task> getTasks() {
            
            return this.tasks;
        }
        
        /**
         * Implements Queue.IElement. The task keeps p.copy() rather than p itself, and keeps the
         * type as its enum name string.
         */
        static class Task implements Queue.IElement {
            
            final String type;
            final Position position;
            
            Task(final TaskType taskType, final Position p) {
                
                this.type = taskType.name();
                this.position = p.copy();
            }

            @NonNull
            @Override
            public String toString() {

                return "{" +
                            "\"type\":" + this.type +
                            "," +
                            "\"position\":" + this.position.toString() +
                        "}";
            }

            @Override
            public long getLocalId() {
                
                final TaskType taskType  = TaskType.valueOf(this.type);
                
                // PUSH tasks use the position's local id and CONFIRMATION tasks its negation, so a
                // push and a confirmation of the same position get different ids whenever that id
                // is non-zero.
                return taskType == TaskType.PUSH ?
                        this.position.getLocalId() :
                        -this.position.getLocalId();
            }
            
            enum TaskType {
                
                PUSH,
                CONFIRMATION
            }
        }
    }
    
    /**
     * Bands for elapsed-time differences. Neighbouring bands share endpoints, so the band a
     * boundary value falls in depends on RangeLookup.find. Callers use only the band identity, in
     * switches and comparisons.
     */
    @SuppressWarnings("unused")
    enum TimeRange implements RangeLookup.Bounded {
        
        VERY_LOW(0, 10000),
        LOW(10000, 30000),
        MEDIUM(30000, 90000),
        SLIGHTLY_HIGH(90000, 180000),
        HIGH(180000, 43200000),
        VERY_HIGH(43200000, 86400000),
        VERY_VERY_HIGH(86400000, 129600000),
        /**
         * OUT ends at Integer.MAX_VALUE, so a larger long difference may leave find without a
         * band, the case the callers log as unexpected.
         */
        OUT(129600000, Integer.MAX_VALUE);
        
        private final int min, max;
        
        TimeRange(final int min, final int max) {
            
            this.min = min;
            this.max = max;
        }

        @Override
        public double getMax() { return this.max; }

        @Override
        public double getMin() { return this.min; }
    }
    
    /**
     * Distance bands; handlers switch on the band found and also use the getMax values 5, 10 and
     * 35 directly as thresholds.
     */
    enum DistanceRange implements RangeLookup.Bounded {
        
        MINIMUM(0, 5),
        VERY_LOW(5, 10),
        LOW(10, 35),
        MEDIUM(35, 250),
        HIGH(250, Integer.MAX_VALUE); // watch out, high distance while in visit

        private final int min, max;

        DistanceRange(final int min, final int max){

            this.min = min;
            this.max = max;
        }

        @Override
        public double getMax() { return this.max; }

        @Override
        public double getMin() { return this.min; }
    }
    
    /**
     * Speed bands; only the getMax values of VERY_LOW (0.5) and LOW (1.0) are read, as thresholds
     * in handleOnMoving and handleOnProbablyStopping.
     */
    private enum SpeedRange  implements RangeLookup.Bounded {
        
        VERY_LOW(0.2, 0.5),
        LOW(0.5, 1.0),
        MEDIUM(1.0, 2.0),
        HIGH(2.0, Double.MAX_VALUE);
        
        final double min, max;
        
        SpeedRange(final double min, final double max) {
        
            this.min = min;
            this.max = max;
        }

        @Override
        public double getMax() {
            return max;
        }

        @Override
        public double getMin() {
            return min;
        }
    }
    
    /**
     * Bands for the value returned by Position.speedIncrease; only SIGNIFICANT_DECREASE's max
     * (-0.3) and SIGNIFICANT_INCREASE's min (0.5) are read.
     */
    private enum SpeedChangeRange implements RangeLookup.Bounded {
        
        DRAMATIC_DECREASE(-1, -0.5),
        SIGNIFICANT_DECREASE(-0.5, -0.3),
        SLIGHT_DECREASE(-0.3, -0.15),
        ALMOST_CONSTANT(-0.15, 0.25),
        SLIGHT_INCREASE(0.25, 0.5),
        SIGNIFICANT_INCREASE(0.5, 1.0),
        DRAMATIC_INCREASE(1.0, Double.MAX_VALUE);
        
        final double min, max;
        
        SpeedChangeRange(final double min, final double max) {
        
            this.min = min;
            this.max = max;
        }

        @Override
        public double getMax() {
            return max;
        }

        @Override
        public double getMin() {
            return min;
        }
    }
    
    /**
     * The constant names are the keys in the two stores; renaming a constant changes the key under
     * which the value is looked up.
     */
    private enum StateKey {
         LAST_ACCEPTED,
         WAITING,
         STATE
    }
}
