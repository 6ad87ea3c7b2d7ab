/*
 * A bell-shaped curve equal to 1 at peak and falling toward 0 on both sides. Slope sets how steep
 * the fall is.
 */
package com.weldator.android;

class PeakDecayFunction implements CurveFunction {

	private final double slope;
	private final double peak;
	private final int exponent;

	PeakDecayFunction(final double peak, final double slope, final int exponent) {
        if (slope <= 1)
            throw new IllegalArgumentException("slope parameter must be higher than one. Found: " + slope);
        if (exponent % 2 != 0)
            throw new IllegalArgumentException("exp parameter must be an even number. Found: " + exponent);

		this.exponent = exponent;
        this.slope = slope;
		this.peak = peak;
	}

	@Override public double evaluate(final double x) {
		// Example with peak 0, slope 2 and exponent 2: x = 1 gives 2^-1 = 0.5, and x = 2 gives
		// 2^-4 = 0.0625.
		return Math.pow(slope, - Math.pow(x - peak, exponent));
	}
}
