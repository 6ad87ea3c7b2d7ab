/*
 * Decides whether queued positions warrant an upload now. shouldUpload returns true when nothing
 * has been uploaded yet. Otherwise it checks the push queue against the last uploaded position,
 * and only if that says no does it check the patch queue. The push test fires in three cases:
 * time, distance and count all pass their minimums; any one of them passes its maximum; or any
 * queued position took over five minutes to confirm. The patch test measures how much confirmation
 * time has grown since the upload.
 */
package com.weldator.android;

import androidx.annotation.NonNull;

import java.util.LinkedList;

class PositionUploadEvaluator {

    /**
     * Times are in milliseconds and are compared with differences of elapsedRealTime and of
     * confirmedAt minus detectedAt. Distances are compared with sums of distanceTo.
     */
    private static final long ONE_HOUR = 3600000;
    private static final long FIVE_MINS = 300000;
    private static final long SIX_HOURS = 21600000;
    private static final float KM = 1000f;
    private static final float THREE_HUNDRED_KM = 300 * KM;
    private static final int TEN_UPDATES = 10;
    private static final long TWELVE_HOURS = 43200000;
    private static final int TWENTYFIVE_UPDATES = 25;

    private boolean shouldUploadPushQueue(@NonNull final LinkedList<Position> enqueuedInQueue, @NonNull final Position lastUploaded) {
        if(enqueuedInQueue.isEmpty()) {
            return false;
        }
        Position lastEnqueued = enqueuedInQueue.getLast();
        if(lastEnqueued == null) {
            Logger.error("POSITION_UPLOAD_EVALUATOR", "Last enqueued null while queue not empty");
            return false;
        }
        // getLast is taken as the newest entry, so the span runs from the last upload to that
        // position.
        long totalElapsedTime = lastEnqueued.elapsedRealTime - lastUploaded.elapsedRealTime;
        float totalDistanceTravelled = travelledDistance(lastUploaded, enqueuedInQueue);
        int queueLength = enqueuedInQueue.size();
        Logger.debug("POSITION_UPLOAD_EVALUATOR", "Evaluating enqueued positions. elapsedTime, travelledDistance, queueLength: "
                + totalElapsedTime + ", "+ totalDistanceTravelled + ", " + queueLength);
        // Example: 2 hours, 5 KM and 12 positions pass every minimum. 2 hours, 5 KM and 8
        // positions fail here and go on to the maximums.
        if(totalElapsedTime >= ONE_HOUR && totalDistanceTravelled >= KM && queueLength >= TEN_UPDATES) {
            Logger.debug("POSITION_UPLOAD_EVALUATOR", "uploaded needed because all mins reached");
            return true;
        }
        // Example: 30 queued positions are enough on their own, even if only minutes have passed.
        if( totalElapsedTime >= TWELVE_HOURS || totalDistanceTravelled >= THREE_HUNDRED_KM || queueLength >= TWENTYFIVE_UPDATES){
            Logger.debug("POSITION_UPLOAD_EVALUATOR", "uploaded needed because at least one max reached");
            return true;
        }
        // check the confirmation time of every enqueued position
        for(Position e : enqueuedInQueue) {
            // A position confirmed more than five minutes after detection triggers an upload even
            // when the queue is short and recent.
            long temp = e.confirmedAt - e.detectedAt;
            if(temp > FIVE_MINS){
                Logger.debug("POSITION_UPLOAD_EVALUATOR",
                        "uploaded needed because an enqueued position has confirmation time higher than min: " + e.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Only the newest patch entry is measured, against the confirmation span already sent with
     * lastUploaded.
     */
    private boolean shouldPatch(@NonNull final LinkedList<Position> toPatch, @NonNull final Position lastUploaded) {
        if(toPatch.isEmpty()) {
            return false;
        }
        Position lastEnqueued = toPatch.getLast();
        long remoteConfirmTime = lastUploaded.confirmedAt - lastUploaded.detectedAt;
        long totalConfirmTime = lastEnqueued.confirmedAt - lastEnqueued.detectedAt;
        // The confirmation time gained locally beyond what was sent with the last upload.
        long additionalConfirmTime = totalConfirmTime - remoteConfirmTime;

        // Guards the division below. A zero or negative span is logged and yields no patch.
        if(totalConfirmTime <= 0) {
            Logger.error("POSITION_UPLOAD_EVALUATOR", "Local confirm time <= 0. Position to patch: " + lastEnqueued.toString());
            return false;
        }

        float additional2totalRatio = (float) additionalConfirmTime / (float) totalConfirmTime;

        Logger.debug("POSITION_UPLOAD_EVALUATOR", "Evaluating patch. totalConfirmTime, remoteConfirmTime, " +
                "additionalConfirmTime, additional2totalRatio: " + totalConfirmTime + ", " + remoteConfirmTime
                + ", " + additionalConfirmTime + " ," + additional2totalRatio);

        // Example: a remote span of 2 min and a local span of 20 min give 18 min added and a ratio
        // of 0.9, so a patch is due. Remote 10 min and local 20 min give a ratio of 0.5, so no
        // patch unless at least 6 hours were added.
        if(additionalConfirmTime >= FIVE_MINS && additional2totalRatio >= 0.75f) {
            Logger.debug("POSITION_UPLOAD_EVALUATOR", "patch needed because all mins have been reached");
            return true;
        }

        if(additionalConfirmTime >= SIX_HOURS) {
            Logger.debug("POSITION_UPLOAD_EVALUATOR", "patch needed because at least one max has been reached");
            return true;
        }
        return false;
    }

    /**
     * Path length from the last uploaded position through each queued one in queue order. An empty
     * queue gives 0.
     */
    private float travelledDistance(@NonNull Position lastUploadedPosition,
                                    @NonNull LinkedList<Position> enqueuedPositions) {
        Position current = lastUploadedPosition;
        float distance = 0;
        for(Position p : enqueuedPositions) {
            distance = distance + p.distanceTo(current);
            current = p;
        }
        return distance;
    }

    boolean shouldUpload(@NonNull LinkedList<Position> pushQueue,
                         @NonNull LinkedList<Position> patchQueue,
                         Position lastUploadedPosition) {
        // With no earlier upload there is no reference point, so neither queue is examined.
        if(lastUploadedPosition == null){
            Logger.debug("POSITION_UPLOAD_EVALUATOR", "uploaded needed because no position uploaded so far");
            return true;
        }
        if(shouldUploadPushQueue(pushQueue, lastUploadedPosition)) {
            return true;
        }
        return shouldPatch(patchQueue, lastUploadedPosition);
    }

}
