/*
 * Refines the most probable activity chosen for a new motion result, using the previous result as
 * context. finalizeResult first applies the minimum-confidence strategy, then narrows a parent
 * type to its best child, and stores the refined activity back as the most probable. Last, it
 * carries over or recomputes detection times and start position, depending on whether the type
 * changed. The start position of a new activity comes from the PositionProvider, except that when
 * the previous activity was STILL with a known start position, that earlier position wins.
 */
package com.weldator.android;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.Arrays;

final class MotionResultRefiner implements ManagerMotionActivity.ResultFinalizer {

    /**
     * Given an elapsed-real-time instant (the detectionRealTime of a newly detected activity),
     * returns the position at that moment, or null when none is known.
     */
    interface PositionProvider {
        Position findPosition(long changeTime);
    }

    @NonNull
    private final ManagerMotionActivity.MinConfidenceStrategy confidenceStrategy;

    @NonNull
    private final PositionProvider positionProvider;

    MotionResultRefiner(@NonNull ManagerMotionActivity.MinConfidenceStrategy confidenceStrategy, @NonNull PositionProvider positionProvider) {
        this.confidenceStrategy = confidenceStrategy;
        this.positionProvider = positionProvider;
    }

    @Override
    public void finalizeResult(GUActivityRecognitionResult
                                       newResult, GUActivityRecognitionResult oldResult) {

        // Edits are made to the value returned by cloneActivity, and the later edits below act on
        // the same object passed to setMostProbable.
        GUDetectedActivity resultToRefine = newResult.getMostProbable().cloneActivity();
        // The strategy runs before child selection, so a replacement type such as the previous
        // activity can still be narrowed to one of its children.
        applyConfidenceStrategy(newResult.activities, resultToRefine, oldResult);
        chooseBestChild(newResult.activities, resultToRefine);
        newResult.setMostProbable(resultToRefine);

        // With the same type as before, the activity is treated as continuing, so its original
        // detection times and start position replace the freshly computed ones.
        if (oldResult.getMostProbable().type == resultToRefine.type) {
            resultToRefine.detectionRealTime = oldResult.getMostProbable().detectionRealTime;
            resultToRefine.detectionTime = oldResult.getMostProbable().detectionTime;
            resultToRefine.startPosition = oldResult.getMostProbable().startPosition;
        }

        // When the type changed, the start position comes from the provider at the new detection
        // time; a previous STILL activity's start position, if set, overrides it.
        if (oldResult.getMostProbable().type != resultToRefine.type) {
            WeldaTor.GeoPoint startPosition = null;

            Position position = positionProvider.findPosition(resultToRefine.detectionRealTime);
            if (position != null) {
                Logger.debug("MOTION_ACTIVITY", "position found from provider");
                startPosition = new WeldaTor.GeoPoint(position.lat, position.lng);
            }

            if (oldResult.getMostProbable().type == ManagerMotionActivity.InternalMotionActivity.STILL) {
                Logger.debug("MOTION_ACTIVITY", "previous MA was still. setting previous position");
                if (oldResult.getMostProbable().startPosition != null) {
                    startPosition = oldResult.getMostProbable().startPosition;
                    Logger.debug("MOTION_ACTIVITY", "Previous (STILL) MA has the start position: " + startPosition.latitude + "; " + startPosition.longitude);
                }
            }

            resultToRefine.startPosition = startPosition;
        }
    }

    /**
     * Only type and confidence are replaced by the best child's; detection times stay those of the
     * parent entry. Each child is looked up in the full activity list by type.
     */
    private void chooseBestChild(GUDetectedActivity result[], GUDetectedActivity resultToRefine) {
        if (resultToRefine.type.children != null) {
            Logger.debug("MOTION_ACTIVITY", "Most probable has children: " + Arrays.toString(resultToRefine.type.children));
            GUDetectedActivity children[] = new GUDetectedActivity[resultToRefine.type.children.length];
            for (int i = 0; i < children.length; i++) {
                children[i] = GUDetectedActivity.selectFromList(result, resultToRefine.type.children[i]);
            }
            GUDetectedActivity bestChild = GUActivityRecognitionResult.getHighestConfidenceActivity(children);
            Logger.debug("MOTION_ACTIVITY", "Best child(confidence): " + bestChild.type + "(" + bestChild.confidence + ")");
            resultToRefine.type = bestChild.type;
            resultToRefine.confidence = bestChild.confidence;
        }
    }

    /**
     * Acts only when the most probable confidence is below minConfidence; a strategy value not
     * matched by any case leaves the activity as it is. Only detectionRealTime is set here, and
     * detectionTime is left untouched.
     */
    private void applyConfidenceStrategy(GUDetectedActivity result[],
                                         GUDetectedActivity resultToRefine, GUActivityRecognitionResult oldResult) {
        if (resultToRefine.confidence < confidenceStrategy.minConfidence) {
            Logger.debug("MOTION_ACTIVITY", "No activity could be detected with sufficient confidence");
            switch (confidenceStrategy.strategy) {
                case UNKNOWN:
                    resultToRefine.type = ManagerMotionActivity.InternalMotionActivity.UNKNOWN;
                    resultToRefine.confidence = 1;
                    resultToRefine.detectionRealTime = SystemClock.elapsedRealtime();
                    break;
                case REPEAT_PREVIOUS:
                    resultToRefine.type = oldResult.getMostProbable().type;
                    resultToRefine.confidence = oldResult.getMostProbable().confidence;
                    resultToRefine.detectionRealTime = oldResult.getMostProbable().detectionRealTime;
                    break;
                // Example: with minConfidence 0.5 and minConfidenceToConfirm 0.3, a best
                // confidence of 0.4 and a previous WALKING at 0.35 in the new list keep WALKING at
                // 0.35; at 0.2, or when WALKING is absent, the result becomes UNKNOWN at
                // confidence 1.
                case CONFIRM_PREVIOUS:
                    GUDetectedActivity confirmation = GUDetectedActivity.selectFromList(result, oldResult.getMostProbable().type);
                    if (confirmation != null && confirmation.confidence >= confidenceStrategy.minConfidenceToConfirm) {
                        Logger.debug("MOTION_ACTIVITY", "confidence higher than min to confirm. confidence: " + confirmation.confidence);
                        resultToRefine.type = oldResult.getMostProbable().type;
                        resultToRefine.confidence = confirmation.confidence;
                        resultToRefine.detectionRealTime = oldResult.getMostProbable().detectionRealTime;
                    } else {
                        if (confirmation != null) {
                            Logger.debug("MOTION_ACTIVITY", "confidence lower than min to confirm. confidence: " + confirmation.confidence);
                        }

                        resultToRefine.type = ManagerMotionActivity.InternalMotionActivity.UNKNOWN;
                        resultToRefine.confidence = 1;
                        resultToRefine.detectionRealTime = SystemClock.elapsedRealtime();
                    }
                    break;
            }
        }
    }
}
