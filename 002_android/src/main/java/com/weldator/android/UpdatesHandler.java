/*
 * Keeps a time-ordered history of DataPoint samples keyed by an enum, and turns the samples in a
 * time window into per-key weighted values. addSample feeds a CircularBuffer sized by capacity and
 * accepts only samples whose x is strictly later than the newest one. computeWeightsByKey extracts
 * the window's samples and converts the buffer into intervals. It then asks the WeightFunction for
 * one area per interval and multiplies each area by the sample's value for each key.
 * computeTotalWeightsByKey sums those products per key.
 */
package com.weldator.android;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

class UpdatesHandler <KEY extends Enum> {
		private final String tag;
		private final Class<? extends KEY> keyType;
		private final CircularBuffer<DataPoint> samples;

		UpdatesHandler(String tag, Class<? extends KEY> keyClass, int capacity) {
			this.tag = tag + "-" + "UPDATES-HANDLER";
			this.keyType = keyClass;
			samples = new CircularBuffer<>(capacity);
		}

		private String formatSamples(DataPoint[] samples) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (DataPoint w: samples) {
				sb.append(w.toString());
				sb.append(",");
			}
			// Drops the trailing comma; the floor of 1 keeps the opening bracket for an empty
			// array, giving [].
			sb.setLength(Math.max(sb.length() -1, 1));
			sb.append("]");
			return sb.toString();
		}

		private String formatWeights(double[] weights) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (double w: weights) {
				sb.append(w);
				sb.append(",");
			}
			sb.setLength(Math.max(sb.length() -1, 1));
			sb.append("]");
			return sb.toString();
		}

		boolean addSample(DataPoint newSample) {
			// Timestamps must strictly increase: with newest x 10, a new sample at 10 or below is
			// logged and refused with false.
			if (!samples.isEmpty() && newSample.getX() <=
							samples.getMostRecentElement().getX()) {
				Logger.warning(tag, "wrong TS. Skipping update;ts - lastTs = " + newSample.getX() +
								" - " + samples.getMostRecentElement().getX());
				return false;
			} else {
				samples.addElement(newSample);
				return true;
			}
		}

		DataPoint<KEY>[] getSamples(double elapsedTimeMinus, double elapsedTimePlus, boolean includeLeftBound) {
			ValuedElementsExtractor valuedElementsExtractor = new ValuedElementsExtractor();
			return valuedElementsExtractor.extractElementsArray(samples.asList(), DataPoint
							.class, elapsedTimeMinus, elapsedTimePlus, includeLeftBound, false);
		}

		HashMap<KEY,double[]> computeWeightsByKey(double openTimeInterval, double closeTimeInterval,
																							boolean includeLeftBound,
																							WeightFunction weightFunction) {
			ValuedElementsExtractor valuedElementsExtractor = new ValuedElementsExtractor();
			DataPoint[] samplesInInterval = valuedElementsExtractor.extractElementsArray(samples.asList(), DataPoint.class, openTimeInterval,
							closeTimeInterval, includeLeftBound, false);

			if (samplesInInterval.length == 0) {
				Logger.debug(tag, "Empty list of samples");

				// With no samples in the window, every enum constant still maps to an empty array,
				// so callers can look up any key.
				return new HashMap<KEY, double[]>() {{
					KEY[] enumConstants = keyType.getEnumConstants();
					for (KEY key : enumConstants) {
						put(key, new double[0]);
					}
				}};
			}

			// The fifth argument tells toIntervals whether the first extracted sample lies before
			// openTimeInterval.
			DoubleInterval[] intervals = valuedElementsExtractor.toIntervals(samples.asList(),
							openTimeInterval, closeTimeInterval, true, samplesInInterval[0].getX() < openTimeInterval,
							true);

			double[] weights = weightFunction.area(intervals);

			// A length mismatch is only logged; the loop below fills only the shorter length and
			// leaves the remaining weightedValues entries at 0.
			if (samplesInInterval.length != weights.length) {
				Logger.error(tag, "samples and weights arrays have different length");
				Logger.error(tag, "weights: " + formatWeights(weights) +
								"\n samples: " + formatSamples(samplesInInterval) +
								"\n intervals: ");
			}

			HashMap<KEY, double[]> weightsByKey = new HashMap<>();
			for (KEY key : keyType.getEnumConstants()) {
				double[] weightedValues = new double[samplesInInterval.length];
				for (int i = 0; i < (samplesInInterval.length < weights.length ?
								samplesInInterval.length : weights.length) ; i++) {
					weightedValues[i] = weights[i] * samplesInInterval[i].getValueFor(key);
				}

				weightsByKey.put(key, weightedValues);
			}

			return weightsByKey;
		}

		HashMap<KEY, Double> computeTotalWeightsByKey(double openTimeInterval, double closeTimeInterval,
																									boolean includeLeftBound,
																									WeightFunction weightFunction) {
			HashMap<KEY,double[]> key2weights = computeWeightsByKey(openTimeInterval,
							closeTimeInterval, includeLeftBound, weightFunction);

			HashMap<KEY, Double> totalWeights = new HashMap<>();
			for (KEY key : key2weights.keySet()) {
				double value = 0;
				double[] weights = key2weights.get(key);

				if (weights != null)
					for (double weight : weights) {
						value += weight;
					}

				// Rounds the sum to two decimals: 3.14159 becomes Math.round(314.159) / 100 =
				// 3.14.
				totalWeights.put(key, Math.round(value * 100.) / 100.);
			}

			return totalWeights;
		}

	}
