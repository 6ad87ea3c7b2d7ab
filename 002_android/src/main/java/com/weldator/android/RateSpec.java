package com.weldator.android;

/**
 * Immutable value holding a name, a rate and a size.
 */
class RateSpec {

    private final String name;
    private final double rate;
    private final int size;

    RateSpec(String name, double rate, int size) {
        this.name = name;
        this.rate = rate;
        this.size = size;
    }
}
