package com.weldator.android;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * The MovementStateController tracks the movement state (UNKNOWN, MOVING, STATIONING,
 * probably leaving, probably stopping) from the received positions and decides which
 * positions are pushed and when the last accepted position gets confirmed.
 * <p>
 * The last accepted position, the waiting position and the current state are persisted.
 */
final class MovementStateController {

    /**
     * The ProcessResult contains the positions that should be confirmed/pushed.
     */
    static class ProcessResult {
        static class Task implements Queue.IElement {
            enum TaskType {
                PUSH,
                CONFIRMATION
            }

            final String type;
            final Position position;

            Task(TaskType type, Position position) {
                this.type = type.name();
                // Keeps position.copy() rather than the passed instance, because later
                // confirmations keep working on the same last accepted object after this task was
                // added.
                this.position = position.copy();
            }

            @Override
            @NonNull
            public String toString() {
                return "{\"type\":" + type + ",\"position\":" + position.toString() + "}";
            }

            @Override
            public long getLocalId() {
                // valueOf throws IllegalArgumentException for a name that is not a TaskType. The
                // constructor always stores a valid name.
                TaskType taskType = TaskType.valueOf(type);
                // A PUSH and a CONFIRMATION of the same position get ids of opposite sign, e.g. 42
                // and -42. A local id of 0 gives 0 for both.
                if (taskType == TaskType.PUSH)
                    return position.getLocalId();
                else
                    return -position.getLocalId();
            }
        }

        /**
         * Tasks in the order they were produced. A "CONFIRMATION" task confirms the last accepted
         * position, a "PUSH" task pushes a new position.
         */
        private final LinkedList<Task> tasks;

        ProcessResult() {
            this.tasks = new LinkedList<>();
        }

        void addTask(Task.TaskType type, Position position) {
            // A null type or position is logged and dropped, so the result simply has one task
            // fewer.
            if (type == null || position == null) {
                Logger.error("MSC", "Unexpected error: null taskType or position: " + type + ", " + position);
                return;
            }
            tasks.add(new Task(type, position));
        }

        LinkedList<Task> getTasks() {
            // Returns the live list, so callers see and can change the tasks held by this result.
            return tasks;
        }
    }

    private enum StateKey {
        LAST_ACCEPTED, WAITING, STATE
    }

    /**
     * Possible movement states.
     */
    private static final String S_UNKNOWN = "UNKNOWN";

    private static final String S_MOVING = "MOVING";
    private static final String S_STATIONING = "STATIONING";
    private static final String S_PROBABLY_LEAVING = "PL";
    private static final String S_PROBABLY_STOPPING = "PS";

    /**
     * Persists the last accepted and the waiting positions.
     */
    private final PersistentObjectsHandler<Position> positions;
    /**
     * Persists the current movement state.
     */
    private final PersistentObjectsHandler<String> states;

    private final WeldaTorService service;

    MovementStateController(WeldaTorService service) {
        this.service = service;
        positions = new PersistentObjectsHandler<>(new TypeToken<LinkedHashMap<String, Position>>() {
        }, "com.weldator.position.movement.positions.v3");

        states = new PersistentObjectsHandler<>(new TypeToken<LinkedHashMap<String, String>>() {
        }, "com.weldator.position.movement.state.v3");

        // LOAD/INITIALIZE STATE --------------
        if (getState() == null) {
            Logger.warning("MSC", "No movement state set yet");
            // First run or cleared storage: the controller starts in UNKNOWN, so the first
            // position is pushed.
            setState(S_UNKNOWN);
        } else {
            Logger.debug("MSC", "Loaded state: " + getState());
        }

        restoreElapsedTimes();
    }

    /**
     * Resets the elapsed real time of the last accepted and waiting positions loaded
     * from the persistence layer.
     */
    private void restoreElapsedTimes() {
        // ONLY IF LOADED FROM PERSISTENCE LAYER ----------------------
        if (getLastAccepted() != null) {

            Logger.debug("MSC", "Loaded last accepted: " + getLastAccepted().toString());

            // Elapsed times of persisted positions are reset on load. The elapsed-time ranges in
            // computeElapsedConfidenceDecrease and handleOnProbablyStopping are measured from
            // these values.
            getLastAccepted().resetElapsedRealTime();
        }

        if (getWaiting() != null) {

            Logger.debug("MSC", "Loaded on waiting: " + getWaiting().toString());

            getWaiting().resetElapsedRealTime();
        }
    }

    /**
     * Falls back to UNKNOWN when the last accepted position has collected too many nested detections.
     */
    private void enforceNestedLimit() {
        Position lastAccepted = getLastAccepted();
        if (lastAccepted == null)
            return;
        // At 200 or more nested detections, the state goes to UNKNOWN. The next position is then
        // pushed as a new last accepted instead of being added to this one.
        if (lastAccepted.nestedDetections != null && lastAccepted.nestedDetections.size() >= 200) {
            Logger.info("MSC", "Nested detection limit reached for last accepted, setting state to UNKNOWN");
            setState(S_UNKNOWN);
        }
    }

    private void dispatchByState(ProcessResult result, Position position) {
        if (!isValidPosition(position)) return;
        // getState() must not be null here, because a String switch on null throws. The
        // constructor and reset() guarantee a state. An unrecognised state matches no case and
        // does nothing.
        switch (getState()) {
            case S_UNKNOWN:
                pushPosition(result, position);
                // The first position, or the first one after the nested limit is reached, becomes
                // the VISIT.
                setState(S_STATIONING);
                break;
            case S_MOVING:
                handleOnMoving(result, position);
                break;
            case S_PROBABLY_LEAVING:
                handleOnProbablyLeaving(result, position);
                break;
            case S_STATIONING:
                handleOnVisit(result, position);
                break;
            case S_PROBABLY_STOPPING:
                handleOnProbablyStopping(result, position);
                break;
        }
    }

    private boolean isValidPosition(Position currentPosition) {
        if (currentPosition == null) return false;
        Position onWaitPosition = getWaiting();
        if (onWaitPosition != null) {
            // A position detected exactly at a confirmation time is still accepted. Older ones are
            // dropped without producing any task.
            if (currentPosition.detectedAt < onWaitPosition.confirmedAt)
                return false;
        }
        Position lastAcceptedPosition = getLastAccepted();
        if (lastAcceptedPosition != null) {
            if (currentPosition.detectedAt < lastAcceptedPosition.confirmedAt)
                return false;
        }

        return true;
    }

    /**
     * Average speed assumed for travelling the given distance.
     */
    private double distanceWeight(double distance) {
        if (distance < 0) {
            Logger.error("LOGGER", "distance must be higher than 0");
            return 0;
        } else if (distance <= 50) {
            return 0.5;
        } else if (distance <= 100) {
            // The numerator grows 1 per unit from 50 to 100, 3 per unit up to 500 and 6 per unit
            // after that. It meets the previous piece at each edge: 25 at 50, 75 at 100 and 1275
            // at 500. Worked values: 100 gives a weight of 0.75, 500 gives 2.55 and 1000 gives
            // 4.275.
            return (25 + 1 * (distance - 50)) / distance;
        } else if (distance <= 500) {
            return (75 + 3 * (distance - 100)) / distance;
        } else {
            return (1275 + 6 * (distance - 500)) / distance;
        }
    }

    private long estimateTravelTime(double distance) {
        // A negative distance gives a weight of 0 and a travel time of 0. Examples: 20 gives 40 s,
        // 100 gives 133 s, 500 gives 196 s and 1000 gives 233 s, all truncated toward zero.
        double weight = distanceWeight(distance);
        if (weight != 0) {
            // computed in seconds, returned in millis
            return TimeUnit.SECONDS.toMillis(Double.valueOf(distance / weight).longValue());
        }
        return 0;
    }

    /**
     * Computes the confidence decrease due to the time elapsed since the last accepted position.
     */
    private long computeElapsedConfidenceDecrease(Position onWaitingPosition) {
        Position lastAccepted = getLastAccepted();

        // Requires a non-null last accepted; the callers check this first. The difference uses
        // elapsedRealTime, which is reset for positions loaded at startup.
        TimeRange timeRangeFromLastAccepted = new RangeClassifier()
                .findRange(onWaitingPosition.elapsedRealTime - lastAccepted.elapsedRealTime, TimeRange.values());

        if (timeRangeFromLastAccepted == null) {
            Logger.error("MSC", "Unexpected Error: null timeRangeFromLastAccepted in computeConfidenceDecreaseDueToElapsedTime().\n" +
                    "Last Accepted: " + lastAccepted.toString() +
                    "\nCurrent: " + onWaitingPosition.toString());
            return 0;
        }

        // The decrease is 0 below 12 h (43200000 ms), 1 between 12 h and 24 h, and 2 beyond. A
        // null range is logged and counts as 0.
        switch (timeRangeFromLastAccepted) {
            case VERY_LOW:
            case LOW:
            case MEDIUM:
            case SLIGHTLY_HIGH:
            case HIGH:
                return 0;
            case VERY_HIGH:
                return 1;
            case VERY_VERY_HIGH:
            case OUT:
            default:
                return 2;
        }
    }

    /**
     * Whether the distance from the last accepted position is beyond half of the target distance.
     */
    private boolean isBeyondHalfTarget(double distanceFromLastAccepted) {
        double targetDistance = service.mainModule.activityStore.getGranularity();

        Logger.info("MSC", "targetDistance (0.5): " + targetDistance);

        // Example: a target distance of 200 requires more than 100 from the last accepted.
        return distanceFromLastAccepted > targetDistance * 0.5;
    }

    /**
     * Determines whether the given position is sufficiently far from the last accepted position:
     * farther than the VERY_LOW distance range, or farther than a quarter of the target distance.
     */
    private boolean isFarFromLastAccepted(Position position) {
        double distanceFromLastAccepted = position.distanceTo(getLastAccepted());
        double targetDistance = service.mainModule.activityStore.getGranularity();

        double distanceRatio = distanceFromLastAccepted / targetDistance;

        // Positions at 10 or less pass the quarter rule only when the target distance is under 40.
        // For example, a target of 100 needs more than 25, which the first check already covers.
        if (distanceFromLastAccepted > DistanceRange.VERY_LOW.getMax()) {
            Logger.debug("MSC", "Distance from LA is: " + distanceFromLastAccepted);
            return true;
        } else if (distanceRatio > 1 / 4.0) {
            Logger.debug("MSC", "Distance from LA is: " + distanceFromLastAccepted + ", target distance is: " + targetDistance);
            return true;
        }

        return false;
    }

    /**
     * Determines whether there is a significant change in speed between the waiting position
     * and the given position.
     *
     * @param current The position to evaluate against the waiting position.
     * @return {@code true} if there is a significant change in speed, {@code false} otherwise.
     */
    private boolean isSpeedChangeSignificant(Position current) {
        if (getWaiting() == null) {
            Logger.debug("MSC", "No position in waiting state");
            return false;
        } else {
            double speedIncrease = current.speedIncrease(getWaiting());
            Logger.debug("MSC", "speed increase: " + speedIncrease);
            if (speedIncrease < SpeedChange.SIGNIFICANT_DECREASE.getMax()) {
                Logger.debug("MSC", "speed increase lower than significant decrease");
                return true;
            } else if (speedIncrease > SpeedChange.SIGNIFICANT_INCREASE.getMin()) {
                Logger.debug("MSC", "speed increase higher than significant increase");
                return true;
            }
        }
        return false;
    }

    /**
     * Sets average speed from last accepted. If there is a waiting position,
     * it uses that position as previous.
     */
    private void updateAverageSpeed(Position current) {
        Position previous = getLastAccepted();
        Position waiting = getWaiting();
        // When a waiting position exists, it wins over the last accepted as the previous position.
        // With neither, the average speed is left unset.
        if (waiting != null) previous = waiting;
        if (previous != null) current.setAverageSpeedFromPrevious(previous);
    }

    /**
     * Handles a position received while in the VISIT (STATIONING) state, depending on its distance
     * range from the last accepted position: close positions confirm the current VISIT, a LOW
     * distance puts the position in waiting and goes to PL, farther positions are pushed and the
     * state becomes MOVING.
     *
     * @param current The current position.
     */
    private void handleOnVisit(ProcessResult result, Position current) {
        if (getLastAccepted() == null) {
            Logger.error("MSC", "Unexpected Error: No Last accepted found in handleOnVisit()");
            pushAndMove(result, current);
            return;
        }
        double distanceFromLastAccepted = current.distanceTo(getLastAccepted());

        RangeClassifier distanceRangeClassifier = new RangeClassifier();
        DistanceRange distanceRangeFromLastAccepted = distanceRangeClassifier.findRange(distanceFromLastAccepted, DistanceRange.values());
        long estimatedTravelTime = estimateTravelTime(distanceFromLastAccepted);
        long confidenceDecrease = computeElapsedConfidenceDecrease(current);

        if (distanceRangeFromLastAccepted == null) {
            Logger.error("MSC",
                    "Unexpected Error: null rangeFromLastAccepted in handleOnVisit()." +
                            "\nLast accepted: " + getLastAccepted().toString() +
                            "\nCurrent: " + current.toString());
            pushAndMove(result, current);
            return;
        }

        Logger.info("MSC", "rangeFromLastAccepted: " + distanceRangeFromLastAccepted.name());

        switch (distanceRangeFromLastAccepted) {
            case MINIMUM:
            case VERY_LOW:
                Logger.info("MSC", "Confirming current VISIT");

                // confirming the last accepted with the current detection and staying in VISIT
                confirmWithDetection(result, current, confidenceDecrease + 1L);
                break;
            case LOW:
                Logger.info("MSC", "Confirming current VISIT. Putting current in Waiting. Go to PL");

                // confirm at the current time minus the estimated travel time
                confirmLastAccepted(result, current.detectedAt - estimatedTravelTime, confidenceDecrease + 1L);

                // continue with current on waiting
                setWaiting(current);
                setState(S_PROBABLY_LEAVING);
                break;
            case MEDIUM:
                Logger.info("MSC", "Confirming current VISIT. Pushing current. Go to MOVING");

                discardWaiting();
                // Confirm before pushPosition, because the push replaces the last accepted;
                // confirming afterwards would confirm the new position instead of the VISIT being
                // left. The same order is used in the HIGH case.
                confirmLastAccepted(result, current.detectedAt - estimatedTravelTime, confidenceDecrease + 1L);
                setState(S_MOVING);
                pushPosition(result, current);
                break;
            case HIGH:
                Logger.warning("MSC", "High distance while in VISIT");
                Logger.info("MSC", "Pushing current. Go to MOVING");

                discardWaiting();
                confirmLastAccepted(result, current.detectedAt - estimatedTravelTime, confidenceDecrease + 2L);
                setState(S_MOVING);
                pushPosition(result, current);
                break;
        }
    }

    /**
     * Handles a position received while in the probably leaving state. Depending on the distance
     * from the last accepted and from the waiting position, the previous VISIT is confirmed with
     * the waiting position, the state goes to PS, or the waiting position is pushed and the state
     * becomes MOVING. The current position is then handled in the new state.
     *
     * @param current The current position.
     */
    private void handleOnProbablyLeaving(ProcessResult result, Position current) {
        if (getWaiting() == null) {
            Logger.error("MSC", "Unexpected Error: null Waiting Position while in state: " + S_PROBABLY_LEAVING);
            pushAndMove(result, current);
            return;
        }
        if (getLastAccepted() == null) {
            Logger.error("MSC", "Unexpected Error: No Last accepted found in handleOnProbablyLeaving()");
            pushAndMove(result, current);
            return;
        }

        float distanceFromLastAccepted = current.distanceTo(getLastAccepted());
        DistanceRange distanceRangeFromLastAccepted = new RangeClassifier().findRange(distanceFromLastAccepted, DistanceRange.values());

        float distanceFromWaiting = current.distanceTo(getWaiting());
        DistanceRange distanceRangeFromWaiting = new RangeClassifier().findRange(distanceFromWaiting, DistanceRange.values());

        if (distanceRangeFromLastAccepted == null) {
            Logger.error("MSC",
                    "Unexpected Error: null rangeFromLastAccepted in handleOnProbablyLeaving()." +
                            "\nLast accepted: " + getLastAccepted().toString() +
                            "\nCurrent: " + current.toString());
            pushAndMove(result, current);
            return;
        }

        if (distanceRangeFromWaiting == null) {
            Logger.error("MSC",
                    "Unexpected Error: null rangeFromWaiting in handleOnProbablyLeaving()." +
                            "\nWaiting: " + getWaiting().toString() +
                            "\nCurrent: " + current.toString());
            pushAndMove(result, current);
            return;
        }

        Logger.info("MSC", "rangeFromLastAccepted: " + distanceRangeFromLastAccepted.name());
        Logger.info("MSC", "rangeFromWaiting: " + distanceRangeFromWaiting.name());

        if (distanceRangeFromLastAccepted == DistanceRange.MINIMUM || distanceRangeFromLastAccepted == DistanceRange.VERY_LOW) {
            Logger.info("MSC", "Return to previous VISIT");

            // popWaiting() runs before the call, so the waiting position is removed even when
            // confirmWithDetection skips it for being detected before the last confirmation.
            confirmWithDetection(result, popWaiting(), 1L);

            setState(S_STATIONING);
            // Re-dispatching the same position runs isValidPosition again against the updated last
            // accepted and waiting positions.
            dispatchByState(result, current);
        } else if (distanceRangeFromLastAccepted == DistanceRange.LOW) {
            if (distanceRangeFromWaiting == DistanceRange.MINIMUM || distanceRangeFromWaiting == DistanceRange.VERY_LOW) {

                // The waiting position is kept, and current is judged in PS against it.
                setState(S_PROBABLY_STOPPING);
                dispatchByState(result, current);
            } else {

                // confirm the last accepted with the waiting position

                confirmWithDetection(result, popWaiting(), 1L);

                setState(S_STATIONING);
                dispatchByState(result, current);
            }
        } else {
            Logger.info("MSC", "Pushing the waiting position. Go to MOVING. Handling current as it had been received on MOVING");

            // The waiting position becomes the last accepted, so current is judged in MOVING
            // against it.
            pushPosition(result, popWaiting());

            setState(S_MOVING);
            dispatchByState(result, current);
        }
    }

    /**
     * Handles a position received while in the MOVING state.
     * <p>
     * The waiting position, if any, is pushed when the speed changed significantly, otherwise it is
     * discarded. Then, depending on the average speed, the elapsed time and the distance from the
     * last accepted position, the current position is handled as a VISIT, pushed, put in waiting
     * (possibly going to PS) or ignored.
     *
     * @param current The current position.
     */
    private void handleOnMoving(ProcessResult result, Position current) {
        if (getLastAccepted() == null) {
            Logger.error("MSC", "Unexpected Error: No Last accepted found in handleOnMoving()");
            pushAndMove(result, current);
            return;
        }

        Logger.info("MSC", "Checking the waiting position");

        // if waiting != null => push it on a significant speed change, otherwise discard it
        if (getWaiting() != null) {
            if (isSpeedChangeSignificant(current)) {
                Logger.info("MSC", "Pushing the waiting position");

                pushPosition(result, popWaiting());
            } else {
                Logger.info("MSC", "Discarding the waiting position");

                discardWaiting();
            }
        } else
            Logger.info("MSC", "No position in waiting state");

        // Its max, 0.5, is the speed below which the movement is treated as a stop.
        SpeedRange averageSpeedRangeFromLastAccepted = SpeedRange.VERY_LOW;

        // if avg speed from last accepted is very low => handle current as a visit
        if (getLastAccepted().averageSpeedFrom(current) < averageSpeedRangeFromLastAccepted.getMax()) {
            Logger.info("MSC", "Avg speed VERY_LOW. Go on VISIT and handle the position there");

            setState(S_STATIONING);
            dispatchByState(result, current);
            return;
        }

        long elapsedTimeSinceLastAccepted = current.detectedAt - getLastAccepted().confirmedAt;
        double distanceFromLastAccepted = current.distanceTo(getLastAccepted());

        // isValidPosition already requires detectedAt to be at least the confirmedAt of the last
        // accepted and of the waiting position. So this difference is never negative, and 0 is the
        // only degenerate case. Such a position is dropped.
        if (elapsedTimeSinceLastAccepted == 0) {
            Logger.error("MSC", "Received duplicated position in handleOnMoving()");
            return;
        }

        if (distanceFromLastAccepted < 1) {
            Logger.info("MSC", "Distance from last accepted 0 (<1m): go on VISIT");

            setState(S_STATIONING);
            dispatchByState(result, current);
            return;
        }

        long estimatedTravelTime = estimateTravelTime(distanceFromLastAccepted);

        // More time has passed than the estimate needs to cover this distance.
        if (elapsedTimeSinceLastAccepted > estimatedTravelTime) {
            if (distanceFromLastAccepted > DistanceRange.VERY_LOW.max) {
                Logger.info("MSC", "elapsedTime > estimated travel time from last accepted and distance > distance at very low");

                setState(S_STATIONING);
                dispatchByState(result, current);
            } else {
                Logger.info("MSC", "elapsedTime > estimated travel time from last accepted and distance <= distance at very low");

                // the waiting copy is set as detected and confirmed the estimated travel time
                // after the last accepted confirmation
                Position waitingPosition = current.copy();
                // Example: 8 away from the last accepted gives a travel time of 16 s, so the
                // waiting copy is stamped 16 s after the last confirmation instead of at the
                // actual detection.
                waitingPosition.detectedAt = getLastAccepted().confirmedAt + estimatedTravelTime;
                waitingPosition.confirmedAt = getLastAccepted().confirmedAt + estimatedTravelTime;
                setWaiting(waitingPosition);
                setState(S_PROBABLY_STOPPING);
                dispatchByState(result, current);
            }
            return;
        }

        // if the distance from last accepted is higher than half the target distance, push current.
        if (isBeyondHalfTarget(distanceFromLastAccepted)) {
            Logger.info("MSC", "Distance from last Accepted HIGHER than min distance to push");
            Logger.info("MSC", "Pushing current. Keep on MOVING");

            pushPosition(result, current);
            // The state is already MOVING; setting it again only logs the transition.
            setState(S_MOVING);
            return;
        }

        // otherwise check whether to go on PS, or whether to put current in waiting.

        Logger.info("MSC", "Distance from last Accepted LOWER than min distance to push. Checking whether to go on PS");
        // A relative drop below -0.3 against the last accepted, within 35 of it, moves to PS with
        // current waiting.
        if (current.speedIncrease(getLastAccepted()) < SpeedChange.SIGNIFICANT_DECREASE.getMax()) {
            Logger.debug("MSC", "Significant speed decrease");
            if (distanceFromLastAccepted < DistanceRange.LOW.getMax()) {
                Logger.info("MSC", "Distance LOW (or lower). Go to PS");
                Logger.info("MSC", "Putting current on waiting");

                setWaiting(current);
                setState(S_PROBABLY_STOPPING);
                return;
            } else {
                Logger.debug("MSC", "Distance above LOW. checking other conditions");
            }
        }

        // Reads the average speed set in processPosition. That speed is always set here, because a
        // last accepted exists in this state.
        if (distanceFromLastAccepted < DistanceRange.VERY_LOW.getMax() && current.averageSpeed.value < averageSpeedRangeFromLastAccepted.getMax()) {
            Logger.debug("MSC", "Distance VERY_LOW & speed VERY_LOW. Go to PS");
            Logger.info("MSC", "Putting current on waiting");

            setWaiting(current);
            setState(S_PROBABLY_STOPPING);
            return;
        }

        Logger.info("MSC", "Conditions to go on PS not satisfied. Checking whether to put the current in waiting");

        // When the position is not far enough, it is neither pushed nor put in waiting, so the
        // result may hold no task for it.
        if (isFarFromLastAccepted(current)) {
            Logger.info("MSC", "Put current in waiting");

            setWaiting(current);
            return;
        }
    }

    /**
     * Handles a position received while in the probably stopping state, depending on the average
     * speed, the distance and the elapsed time with respect to the waiting position: it may return
     * to MOVING, replace or merge the waiting position, or push the waiting position as a new VISIT
     * and go to STATIONING.
     *
     * @param current The current position.
     */
    private void handleOnProbablyStopping(ProcessResult result, Position current) {
        Position onWaitPosition = getWaiting();
        if (onWaitPosition == null) {
            Logger.error("MSC", "Unexpected Error: null Waiting Position while in state: " + S_PROBABLY_STOPPING);
            pushAndMove(result, current);
            return;
        }
        Position lastAcceptedPosition = getLastAccepted();
        if (lastAcceptedPosition == null) {
            Logger.error("MSC", "Unexpected Error: No Last accepted found in handleOnProbablyStopping()");
            pushAndMove(result, current);
            return;
        }

        float distanceFromOnWaitingVisit = current.distanceTo(onWaitPosition);
        double avgSpeedWrtOnWaitVisit = onWaitPosition.averageSpeedFrom(current);

        Logger.debug("MSC", "Speed wrt on wait: " + avgSpeedWrtOnWaitVisit);

        // Above 1.0 the position leaves PS. Between 0.5 and 1.0 the distance decides. At 0.5 or
        // below, the distance and time ranges further down decide.
        if (avgSpeedWrtOnWaitVisit > SpeedRange.LOW.getMax()) {
            Logger.info("MSC", "Speed wrt on wait higher than LOW");

            returnToMoving(result, current);
            return;
        } else if (avgSpeedWrtOnWaitVisit > SpeedRange.VERY_LOW.getMax()) {

            Logger.info("MSC", "Speed wrt on wait higher than VERY_LOW");

            if (distanceFromOnWaitingVisit > DistanceRange.LOW.getMax()) {

                Logger.info("MSC", "Distance from on wait higher than LOW");
                returnToMoving(result, current);
                return;
            } else if (distanceFromOnWaitingVisit > DistanceRange.MINIMUM.getMax()) {
                Logger.info("MSC", "Distance from on wait higher than VERY_LOW");
                Logger.info("MSC", "Current in waiting. Keep on PS");

                // Distance between 5 and 35: the old waiting position is pushed and current takes
                // its place, still in PS.
                pushPosition(result, onWaitPosition);
                setWaiting(current);
                return;
            }

            // in this case the distance from onWaitingVisit is in the MINIMUM range:
            // the waiting position is moved to the average of both positions.
            Position onWaitCopy = onWaitPosition.copy();
            // Longitude goes through averageAngle, while latitude is a plain mean. The average
            // speed is recomputed from the last accepted because the waiting position moved.
            onWaitCopy.lng = LocationUtils.averageAngle(onWaitPosition.lng, current.lng);
            onWaitCopy.lat = (onWaitCopy.lat + current.lat) / 2;
            onWaitCopy.setAverageSpeedFromPrevious(lastAcceptedPosition);
            setWaiting(onWaitCopy);
            return;
        }

        Logger.info("MSC", "Speed wrt on wait visit VERY_LOW (or lower)");

        RangeClassifier distanceRangeClassifier = new RangeClassifier();
        DistanceRange distanceRangeFromOnWaitingVisit = distanceRangeClassifier.findRange(distanceFromOnWaitingVisit, DistanceRange.values());

        if (distanceRangeFromOnWaitingVisit == null) {
            Logger.error("MSC",
                    "Unexpected Error: null distanceRangeFromOnWait in handleOnProbablyStopping()." +
                            "\nOn Wait: " + onWaitPosition.toString() +
                            "\nCurrent: " + current.toString());
            pushAndMove(result, current);
            return;
        }

        Logger.info("MSC", "distance range From on wait visit: " + distanceRangeFromOnWaitingVisit.name());

        long timeFromOnWaitVisit = current.elapsedRealTime - onWaitPosition.elapsedRealTime;
        RangeClassifier timeRangeClassifier = new RangeClassifier();
        TimeRange timeRangeFromOnWaitingVisit = timeRangeClassifier.findRange(timeFromOnWaitVisit, TimeRange.values());

        if (timeRangeFromOnWaitingVisit == null) {
            Logger.error("MSC",
                    "Unexpected Error: null timeRangeFromOnWait in handleOnProbablyStopping()." +
                            "\nOn wait: " + onWaitPosition.toString() +
                            "\nCurrent: " + current.toString());
            pushAndMove(result, current);
            return;
        }

        switch (distanceRangeFromOnWaitingVisit) {

            // Within 5 of the waiting position: the waiting position becomes the VISIT, and
            // current is then handled there, which confirms it.
            case MINIMUM:
                Logger.info("MSC", "On wait becomes new VISIT. Go to VISIT");
                pushPosition(result, popWaiting());
                setState(S_STATIONING);
                dispatchByState(result, current);
                break;
            case VERY_LOW:
            case LOW:
            case MEDIUM:
            case HIGH:
                // Within 90 s of the waiting position, both are pushed and current becomes the
                // VISIT. Later than that, only the waiting position is pushed and current is
                // judged against it.
                if (timeRangeFromOnWaitingVisit == TimeRange.VERY_LOW
                        || timeRangeFromOnWaitingVisit == TimeRange.LOW
                        || timeRangeFromOnWaitingVisit == TimeRange.MEDIUM) {
                    pushPosition(result, popWaiting());
                    pushPosition(result, current);
                    setState(S_STATIONING);
                    break;
                } else {
                    pushPosition(result, popWaiting());
                    setState(S_STATIONING);
                    dispatchByState(result, current);
                }
                break;
        }
    }

    /**
     * Set the next state.
     */
    private void setState(String state) {
        // Logs the previous state, which is null on the first run.
        Logger.info("MSC", states.get(StateKey.STATE.name()) + " -> " + state);
        states.put(StateKey.STATE.name(), state);
    }

    /**
     * Get the current state.
     */
    private String getState() {
        return states.get(StateKey.STATE.name());
    }

    /**
     * Returns the last accepted position.
     */
    Position getLastAccepted() {
        return positions.get(StateKey.LAST_ACCEPTED.name());
    }

    /**
     * Sets recordedPosition as lastAccepted position.
     * Should be called on push or on confirmation.
     */
    private void setLastAccepted(Position recordedPosition) {
        positions.put(StateKey.LAST_ACCEPTED.name(), recordedPosition);
    }

    /**
     * Sets recordedPosition as on wait position.
     */
    private void setWaiting(Position recordedPosition) {
        positions.put(StateKey.WAITING.name(), recordedPosition);
    }

    private Position getWaiting() {
        return positions.get(StateKey.WAITING.name());
    }

    private Position popWaiting() {
        return positions.remove(StateKey.WAITING.name());
    }

    private void discardWaiting() {
        positions.remove(StateKey.WAITING.name());
    }

    /**
     * This method confirms the last accepted at the given time, unless the time is before
     * its current confirmation time.
     */
    private void confirmLastAccepted(ProcessResult result,
                                     long time,
                                     long confidence) {
        Position lastAccepted = getLastAccepted();
        // Requires a non-null last accepted. A time earlier than the current confirmation adds no
        // task.
        if (time < lastAccepted.confirmedAt) {
            Logger.debug("MSC", "Confirm time before current confirmedAt");
            return;
        }

        lastAccepted.confirmAtTime(time, confidence);

        Logger.debug("MSC", "Confirming position: " + lastAccepted.toString());

        setLastAccepted(lastAccepted);
        result.addTask(ProcessResult.Task.TaskType.CONFIRMATION, lastAccepted);
    }

    /**
     * This method confirms the last accepted with the detection of the given position.
     */
    private void confirmWithDetection(ProcessResult result, Position recordedPosition, long confidence) {
        Position lastAccepted = getLastAccepted();

        if (recordedPosition.detectedAt < lastAccepted.confirmedAt) {
            Logger.debug("MSC", "Confirm time before current confirmedAt");
            return;
        }

        lastAccepted.confirmWithDetection(recordedPosition, confidence);

        Logger.debug("MSC", "Confirming position: " + lastAccepted.toString());

        setLastAccepted(lastAccepted);
        result.addTask(ProcessResult.Task.TaskType.CONFIRMATION, lastAccepted);
    }

    /**
     * This method makes the given position the last accepted and adds a PUSH task for it.
     */
    private void pushPosition(ProcessResult result, Position recordedPosition) {
        Logger.debug("MSC", "Pushing: " + recordedPosition.toString());

        // The given instance itself is persisted as last accepted. The task holds a copy.
        setLastAccepted(recordedPosition);
        result.addTask(ProcessResult.Task.TaskType.PUSH, recordedPosition);
    }

    /**
     * This method should be called when a change of state from a probably stopping to the moving state
     * is required.
     */
    private void returnToMoving(ProcessResult result, Position current) {
        Logger.info("MSC", "Checking waiting. Returning to MOVING passing the current position.");

        if (getWaiting() != null) {
            // The waiting position is pushed only if it is both far from the last accepted and
            // followed by a significant speed change. Otherwise it is dropped.
            if (isFarFromLastAccepted(getWaiting()) && isSpeedChangeSignificant(current)) {
                Logger.info("MSC", "Pushing the waiting position");

                pushPosition(result, popWaiting());
            } else {
                Logger.info("MSC", "Discarding the waiting position");

                discardWaiting();
            }
        }

        // retry handling the current position.
        setState(S_MOVING);
        dispatchByState(result, current);
    }

    private void pushAndMove(ProcessResult result, Position recordedPosition) {
        // Used on every unexpected inconsistency, so processing can continue from a fresh last
        // accepted in MOVING.
        pushPosition(result, recordedPosition);
        setState(S_MOVING);
    }

    /**
     * Processes the new position according to the current movement state.
     *
     * @param current the new recorded position
     * @return the tasks (pushes and confirmations) produced by the position
     */
    ProcessResult processPosition(Position current) {
        Logger.info("MSC", "Position received in state: " + getState());

        ProcessResult result = new ProcessResult();

        // sets the state to UNKNOWN when the nested detections' limit is reached.
        enforceNestedLimit();

        // The average speed must be set before dispatching, because handleOnMoving reads
        // current.averageSpeed. When a waiting position exists, it is used as the previous
        // position instead of the last accepted.
        updateAverageSpeed(current);
        dispatchByState(result, current);

        return result;
    }

    /**
     * Reset MovementStateController's positions
     */
    void reset() {
        positions.clear();
        states.clear();
        // The state is set again after clearing, because dispatchByState switches on it.
        setState(S_UNKNOWN);
    }

    /**
     * Ranges used to classify relative speed changes, average speeds, elapsed times and distances.
     * Each range is given by its min and max edges.
     */

    private enum SpeedChange implements RangeClassifier.Range {
        /**
         * Edges are relative speed changes as returned by speedIncrease, e.g. -0.3 means 30%
         * slower. Only the SIGNIFICANT_DECREASE max and the SIGNIFICANT_INCREASE min are read
         * here.
         */
        DRAMATIC_DECREASE(-1, -0.5),
        SIGNIFICANT_DECREASE(-0.5, -0.3),
        SLIGHT_DECREASE(-0.3, -0.15),
        ALMOST_CONSTANT(-0.15, 0.25),
        SLIGHT_INCREASE(0.25, 0.5),
        SIGNIFICANT_INCREASE(0.5, 1),
        DRAMATIC_INCREASE(1, Double.MAX_VALUE);

        final double min, max;

        SpeedChange(double min, double max) {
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

    private enum SpeedRange implements RangeClassifier.Range {
        /**
         * Only the max edges are compared in this class: 0.5 for VERY_LOW and 1.0 for LOW.
         */
        VERY_LOW(0.2, 0.5),
        LOW(0.5, 1.0),
        MEDIUM(1.0, 2.0),
        HIGH(2.0, Double.MAX_VALUE);

        final double min, max;

        SpeedRange(double min, double max) {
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

    enum TimeRange implements RangeClassifier.Range {
        /**
         * Edges are in milliseconds: 10 s, 30 s, 90 s, 3 min, 12 h, 24 h and 36 h. OUT ends at
         * Integer.MAX_VALUE ms, about 24.8 days.
         */
        VERY_LOW(0, 10000),
        LOW(10000, 30000),
        MEDIUM(30000, 90000),
        SLIGHTLY_HIGH(90000, 180000),
        HIGH(180000, 43200000),
        VERY_HIGH(43200000, 86400000),
        VERY_VERY_HIGH(86400000, 129600000),
        OUT(129600000, Integer.MAX_VALUE),
        ;

        private final int min, max;

        TimeRange(int min, int max) {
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

    enum DistanceRange implements RangeClassifier.Range {
        /**
         * Compared against Position.distanceTo results, which handleOnMoving logs as metres. HIGH
         * ends at Integer.MAX_VALUE.
         */
        MINIMUM(0, 5),
        VERY_LOW(5, 10),
        LOW(10, 35),
        MEDIUM(35, 250),
        HIGH(250, Integer.MAX_VALUE),
        ;

        private final int min, max;

        DistanceRange(int min, int max) {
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

}
