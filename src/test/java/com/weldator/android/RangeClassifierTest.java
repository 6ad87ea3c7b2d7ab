package com.weldator.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangeClassifierTest {

    static final class Span implements RangeClassifier.Range {
        final double min, max;
        Span(double min, double max) { this.min = min; this.max = max; }
        public double getMin() { return min; }
        public double getMax() { return max; }
    }

    @Test
    public void rangesAreHalfOpenAndFirstMatchWins() {
        Span low = new Span(0, 5), high = new Span(5, 10), wide = new Span(0, 10);
        Span[] ranges = {low, high, wide};
        RangeClassifier classifier = new RangeClassifier();
        assertSame(high, classifier.findRange(5, ranges));
        assertSame(low, classifier.findRange(4.99, ranges));
        assertNull(classifier.findRange(10, ranges));
    }
}
