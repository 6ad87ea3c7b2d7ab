package com.weldator.android;

/**
 * A function of one double variable.
 */
interface CurveFunction {
    double evaluate(double x);
}
