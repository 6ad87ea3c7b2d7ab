package com.weldator.android;

/**
 * Interval between two consecutive values, as built by ValuedElementsExtractor.toIntervals and
 * ValueExtractor.createRanges and weighed by a WeightFunction.
 */
class DoubleInterval {
    final double lower;
    final double upper;

    DoubleInterval(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }
}
