/*
 * Returns the first range, in array order, whose half-open interval [min, max) contains the value,
 * or null when none does.
 */
package com.weldator.android;

import androidx.annotation.Nullable;

final class RangeClassifier {


    interface Range{
        double getMin();
        double getMax();
    }


    @Nullable
    <T extends Range> T findRange(double value, T[] ranges) {
        for (T range : ranges) {
            if (range.getMin() <= value && value < range.getMax()) {
                return range;
            }
        }
        return null;
    }


}
