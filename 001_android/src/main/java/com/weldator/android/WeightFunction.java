/*
 * Turns DoubleInterval ranges into an array of area values and describes itself.
 */
package com.weldator.android;

interface WeightFunction {
    public double[] area(DoubleInterval[] intervals);
    public String getDescription();
}
