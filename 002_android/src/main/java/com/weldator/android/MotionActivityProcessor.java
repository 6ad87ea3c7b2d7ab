package com.weldator.android;

import android.os.SystemClock;

import java.util.Map;

/**
 * Keeps a bounded history of samples. Each update becomes a smoothed result that blends the
 * weighted history with the latest update and then passes through resultFinalizer.
 */
class MotionActivityProcessor {

    private final String processorName;
    private final String tag;
    private final UpdatesHandler<ManagerMotionActivity.InternalMotionActivity> history;
    private final WeightFunction weightProfile;
    private final ManagerMotionActivity.ResultFinalizer resultFinalizer;
    private final long maxOldness;

    private GUActivityRecognitionResult currentResult;

    MotionActivityProcessor(
            String name,
            WeightFunction weightProfile,
            ManagerMotionActivity.ResultFinalizer resultFinalizer,
            GUActivityRecognitionResult initialValue,
            int historySize /*max history (delete oldest sample)*/,
            long maxOldness /* max oldness in millis*/) {
        this.processorName = name == null ? "No Name" : name;
        this.tag = "MOTION_ACTIVITY-PROCESSOR-" + name;
        Logger.debug(tag, "Init processor: " + describe(processorName, weightProfile, historySize, maxOldness));
        this.maxOldness = maxOldness;
        this.currentResult = initialValue;
        this.weightProfile = weightProfile;
        this.history = new UpdatesHandler<>("MOTION_ACTIVITY", ManagerMotionActivity.InternalMotionActivity.class, historySize);
        this.resultFinalizer = resultFinalizer;
        // A non-null initial value becomes the first history sample, so early results have
        // something to average.
        seedHistory(initialValue);
    }

    private String describe(String name, WeightFunction weightFunction, int historySize, long maxOldness) {
        return "Name: " + name + "\nweightFunction: " + weightFunction.getDescription() + "\nhistorySize=" + historySize + "; maxOldness=" + maxOldness;
    }

    private void seedHistory(GUActivityRecognitionResult seed) {
        if (seed != null) history.addSample((new SampleBuilder().buildSample(seed)));
    }

    /**
     * Given the partial update and the last full update, this method calculates the new result
     * by computing a weighted average on the previous results (in history) and the given 'lastUpdate'
     * @param useLocalClockTime whether the current clocks are used instead of the times of 'lastUpdate'
     * @param weightLastUpdate weight given to 'lastUpdate' when it is not taken from the current clocks
     * @param lastUpdate the last received update
     * @return the computed result
     */
    private GUActivityRecognitionResult computeResult(boolean useLocalClockTime, double weightLastUpdate, GUActivityRecognitionResult lastUpdate) {
        long time = useLocalClockTime ? System.currentTimeMillis() : lastUpdate.time;
        long realTime = useLocalClockTime ? SystemClock.elapsedRealtime() : lastUpdate.elapsedRealTime;
        Logger.info(tag, "Processor: " + processorName + ": Computing result");
        GUActivityRecognitionResult result = new GUActivityRecognitionResult(
                realTime,
                time,
                buildActivities(useLocalClockTime, weightLastUpdate, lastUpdate) //this is the actual calculation
        );

        //normalize
        result.normalize(1);

        // Normalizing to 1 first means the finalizer's confidence thresholds compare against
        // normalized values.
        Logger.info(tag, "Most probable: " + result.getMostProbable().getShortDescription());

        // currentResult still holds the previous result here, because it is reassigned only after
        // computeResult returns.
        resultFinalizer.finalizeResult(result, currentResult);

        Logger.info(tag, "Detected: " + result.getMostProbable().getShortDescription());
        return result;
    }

    private GUDetectedActivity[] buildActivities(boolean useCurrentOldness, double weightLastUpdate, GUActivityRecognitionResult lastUpdate) {
        //calculate the activities by:
        //Confidence  = (historical weighted avg * (1-w)) + (new update * w)
        //detection time = when was the last change that made Confidence > Previous Confidence

        //this time is used to calculate the intervals
        //'realTime' is use to calculate the correct 'detectionTime'
        long realTime = SystemClock.elapsedRealtime();
        // The window is [referenceTime - maxOldness, referenceTime]. For example, a maxOldness of
        // 60000 and a reference of 500000 cover samples from 440000 to 500000.
        long referenceTime = useCurrentOldness ? realTime : lastUpdate.elapsedRealTime;

        //the oldest considered 'Time'
        long oldestTime = referenceTime - maxOldness;

        //calculate the averages on all activities
        Map<ManagerMotionActivity.InternalMotionActivity, Double> historicalAverages = history.computeTotalWeightsByKey(oldestTime, referenceTime, true, weightProfile);

        GUDetectedActivity[] lastUpdateCappedActivities = new GUDetectedActivity[ManagerMotionActivity.InternalMotionActivity.getToBeChecked().length];

        for (int t = 0; t < ManagerMotionActivity.InternalMotionActivity.getToBeChecked().length; t++) {
            ManagerMotionActivity.InternalMotionActivity type = ManagerMotionActivity.InternalMotionActivity.getToBeChecked()[t];

            Double dt = historicalAverages.get(type);
            double averageHistoricalConfidence = dt == null ? 0 : dt;

            double averageCurrentConfidence = averageHistoricalConfidence;
            //caculate average for current time
            if (!useCurrentOldness) {
                // For example, a weight of 0.3, history of 0.5 and update of 0.9 give 0.7*0.5 +
                // 0.3*0.9 = 0.62. When the local clock is used, lastUpdate is never read, which
                // lets getCurrentResult pass null.
                averageCurrentConfidence = (((1 - weightLastUpdate) * averageHistoricalConfidence) + (weightLastUpdate * lastUpdate.get(type).confidence));
            }


            //calculate real time associated with the maximum increase of the weight
            long detectionRealTime = findLatestChangeTime(type, history.getSamples(oldestTime, referenceTime, true));

            // Detection time never moves earlier than the current result's detection time for this
            // type. The wall time is then derived from the elapsed gap. For example, realTime
            // 100000 and detectionRealTime 70000 give now minus 30 s.
            detectionRealTime = detectionRealTime < this.currentResult.get(type).detectionRealTime ? this.currentResult.get(type).detectionRealTime : detectionRealTime;

            //correct real time with system time
            long detectionTime = System.currentTimeMillis() - (realTime - detectionRealTime);

            //add motion activity
            lastUpdateCappedActivities[t] = new GUDetectedActivity(
                    type,
                    averageCurrentConfidence,
                    detectionRealTime,
                    detectionTime
            );
        }
        return lastUpdateCappedActivities;
    }

    /**
     * Returns the time of the largest relative rise over the first sample's weight. For example,
     * weights 0.2, 0.3, 0.25 give rises of 0.5 and 0.25, so the second sample's time is returned.
     * A drop below the first sample resets the best rise to 0, so any later rise wins. A first
     * weight of 0 picks the second sample. No rise returns the first sample's time, and an empty
     * window returns now.
     */
    private long findLatestChangeTime(ManagerMotionActivity.InternalMotionActivity type, DataPoint<ManagerMotionActivity.InternalMotionActivity>[] samples) {
        if (samples.length == 0) return SystemClock.elapsedRealtime();
        //Max time, When was the biggest increase with respect to the first value?
        double oldestTime = samples[0].getX();
        double biggestVariationSinceOldest = 0; //no change
        double previousWeight = samples[0].getValueFor(type);
        for (int i = 1; i < samples.length; i++) {
            double currentWeight = samples[i].getValueFor(type);
            //calculate % variation
            double variationSinceOldest = previousWeight != 0 ? (currentWeight - previousWeight) / previousWeight : Double.MAX_VALUE;
            if (variationSinceOldest > biggestVariationSinceOldest) {
                oldestTime = samples[i].getX();
                biggestVariationSinceOldest = variationSinceOldest;
            }
            if (variationSinceOldest < 0)
                biggestVariationSinceOldest = 0;
        }
        return (long) oldestTime;
    }

    void processUpdate(GUActivityRecognitionResult result, boolean useLocalClockTime, double weightLastUpdate, ManagerMotionActivity.ResultReceiver resultReceiver) {
        Logger.info(tag, "\n\n++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
        Logger.info(tag, "Processor: " + processorName + "; Processing update: " + result.toString());
        //add to history, return if sample not valid
        DataPoint<ManagerMotionActivity.InternalMotionActivity> sample = new SampleBuilder().buildSample(result);

        // A sample rejected by the history leaves currentResult unchanged and the receiver
        // uncalled.
        if (!history.addSample(sample)) return;

        //update the current normalizedResult
        this.currentResult = computeResult(useLocalClockTime, weightLastUpdate, result);

        if (resultReceiver != null)
            resultReceiver.onResult(this.currentResult);

    }


    GUActivityRecognitionResult getCurrentResult() {
        // Recomputes from history alone at the current clock and also replaces currentResult. The
        // finalizer still compares against the stored previous value.
        return this.currentResult = computeResult(true, 0, null);
    }

    private static final class SampleBuilder {

        /**
         * The sample is keyed on elapsed real time, matching the window bounds. Types absent from
         * the result get no value in the data point.
         */
        private DataPoint buildSample(GUActivityRecognitionResult activityRecognitionResult) {
            double time = activityRecognitionResult.elapsedRealTime;
            DataPoint<ManagerMotionActivity.InternalMotionActivity> dataPoint =
                    new DataPoint<>(ManagerMotionActivity.InternalMotionActivity.class, time);

            for (ManagerMotionActivity.InternalMotionActivity internalMotionActivity : ManagerMotionActivity.InternalMotionActivity.values()) {
                GUDetectedActivity detectedActivity = GUDetectedActivity.selectFromList(
                        activityRecognitionResult.activities, internalMotionActivity);
                if (detectedActivity != null)
                    dataPoint.putValue(internalMotionActivity, detectedActivity.confidence);
            }
            return dataPoint;
        }
    }
}
