/*
 * Keeps a fixed-size circular buffer of WeightedSample entries in strictly increasing x order and
 * computes weighted values over a time window. getWeightedSamplesByKey extracts the samples in the
 * window through ValueExtractor and asks the WeightFunction for areas over ranges built from the
 * same buffer. It then multiplies each sample's per-key value by the weight at the same index.
 * getWeightedTotals sums those products per key and rounds each sum to two decimals.
 */
package com.weldator.android;

import java.util.HashMap;

class WeightedSampleBuffer<KEY extends Enum> {

    private final String tag;
    private final CircularBuffer<WeightedSample> buffer;
    private final Class<? extends KEY> keyType;

    WeightedSampleBuffer(String tag, Class<? extends KEY> keyType, int bufferSize) {
        // For example, the tag "MOTION" becomes "MOTION-UPDATES-HANDLER".
        this.tag = tag + "-" + "UPDATES-HANDLER";
        this.keyType = keyType;
        buffer = new CircularBuffer<>(bufferSize);
    }

    private String samplesToString(WeightedSample<KEY>[] samples) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(WeightedSample sample : samples) {
            sb.append(sample.toString());
            sb.append(",");
        }
        // Removes the trailing comma. For an empty array the length stays 1, so the result is
        // "[]".
        sb.setLength(Math.max(sb.length()-1, 1));
        sb.append("]");
        return sb.toString();
    }

    private String weightsToString(double[] weights) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(double w : weights) {
            sb.append(w);
            sb.append(",");
        }
        sb.setLength(Math.max(sb.length()-1, 1));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Rejects a sample whose x is not greater than the newest one, for example 10.0 after 10.0,
     * and returns false. This keeps the buffer in increasing x order.
     */
    boolean addSample(WeightedSample sample) {
        if(!buffer.isEmpty()) {
            double currentTs = sample.getXValue();
            double lastTs = buffer.getMostRecentElement().getXValue();

            if(currentTs <=lastTs) {
                Logger.warning(tag,"wrong TS. Skipping update;ts - lastTs = " + currentTs + " - " + lastTs);
                return false;
            }
        }

        buffer.addElement(sample);
        return true;
    }

    WeightedSample<KEY>[] getSamples(double timestampFrom, double timestampTo, boolean includeExternalBounds) {
        ValueExtractor extractor = new ValueExtractor();
        return extractor.extractElementsArray(buffer.asList(), WeightedSample.class, timestampFrom, timestampTo, includeExternalBounds, false);
    }

    HashMap<KEY, double[]> getWeightedSamplesByKey(double timestampFrom, double timestampTo, boolean includeExternalBounds, WeightFunction weightFunction) {
        ValueExtractor extractor = new ValueExtractor();
        WeightedSample<KEY>[] samples = extractor.extractElementsArray(buffer.asList(), WeightedSample.class, timestampFrom, timestampTo, includeExternalBounds, false);

        // With no samples in range, every key still maps to an empty array, so callers never find
        // a key missing.
        if(samples.length == 0) {
            Logger.debug(tag, "Empty list of samples");
            return new HashMap<KEY, double[]>(){{
                for (KEY key : keyType.getEnumConstants()) {
                    put(key, new double[0]);
                }
            }};
        }

        // True when the first extracted sample lies before timestampFrom. The flag is passed on to
        // createRanges.
        boolean extending = samples[0].getXValue() < timestampFrom;

        DoubleInterval[] ranges = new ValueExtractor().createRanges(buffer.asList(), timestampFrom, timestampTo, true, extending, true);
        double[] weights = weightFunction.area(ranges);

        // A length mismatch is only logged; the loop below pairs indexes up to the shorter length.
        if(samples.length != weights.length) {
            Logger.error(tag, "samples and weights arrays have different length");
            Logger.error(tag, "weights: " + weightsToString(weights) + "\n samples: " + samplesToString(samples) + "\n intervals: ");
        }

        HashMap<KEY, double[]> weightedSamples = new HashMap<>();

        for (KEY key : keyType.getEnumConstants()) {

            double[] weightedList = new double[samples.length];

            // When weights is shorter, the remaining entries of weightedList stay 0.0. For
            // example, 5 samples and 4 weights leave index 4 at 0.0.
            int iterations = (samples.length < weights.length)? samples.length: weights.length;
            for (int i = 0; i < iterations; i++) {
                double weight = weights[i];
                double value = samples[i].getValue(key);
                weightedList[i] = weight * value;
            }
            weightedSamples.put(key, weightedList);
        }
        return weightedSamples;
    }

    HashMap<KEY, Double> getWeightedTotals(double timestampFrom, double timestampTo, boolean includeExternalBounds, WeightFunction weightFunction) {
        HashMap<KEY, double[]> weightedSamples = getWeightedSamplesByKey(timestampFrom, timestampTo, includeExternalBounds, weightFunction);

        HashMap<KEY, Double> weightedTotals = new HashMap<>();

        for (KEY key : weightedSamples.keySet()) {
            double total = 0;
            double[] weightedValues = weightedSamples.get(key);
            if(weightedValues != null) {
                for (double v : weightedValues) {
                    total += v;
                }
            }
            // Rounds to two decimals: 1.23456 becomes 123.456, which rounds to 123 and gives 1.23.
            total = Math.round(total * 100.0) / 100.0;
            weightedTotals.put(key, total);
        }
        return weightedTotals;
    }

}
