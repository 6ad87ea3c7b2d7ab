package com.weldator.android;

/**
 * Holds a name, rate and size; fields are final and have no accessors.
 */
class NamedRate {
    private final String name;
    private final double rate;
    private final int size;

    NamedRate(String name, double rate, int size) {
        this.name = name;
        this.rate = rate;
        this.size = size;
    }
}
