/*
 * A curve function that maps every input value to zero.
 */
package com.weldator.android;

class ZeroFunction implements CurveFunction {

        @Override
        public double evaluate(double value) {
            return 0;
        }
    }
