/*
 * Produces growing retry delays. Each nextDelay call increments an attempt count and returns
 * minDelay times multiplier raised to that count, capped at maxDelay; reset starts the sequence
 * over.
 */
package com.weldator.android;

import java.security.InvalidParameterException;

/**
 * @exclude
 */
class ExponentialBackoff {
    private final long maxDelay;
    private final long minDelay;
    private final float multiplier;
    private int attempts = 0;

    ExponentialBackoff(long minDelay, long maxDelay, float multiplier) {
        if (multiplier <= 1) {
            throw new InvalidParameterException("multiplier must be greater than 1");
        } else if (minDelay <= 0) {
            throw new InvalidParameterException("min delay must be greater than 0");
        } else if (maxDelay < minDelay) {
            throw new InvalidParameterException("max delay must be greater than minDelay");
        }

        this.maxDelay = maxDelay;
        this.minDelay = minDelay;
        this.multiplier = multiplier;
    }

    long nextDelay() {
        // exponential backoff
        attempts = attempts + 1;
        // The first call already uses exponent 1. For example, min 1000, multiplier 2 and max 5000
        // give 2000, then 4000, then 5000 from the third call on.
        long candidate = (long)(minDelay * Math.pow(multiplier, attempts));

        return Math.min(candidate, maxDelay);
    }

    void reset() {
        attempts = 0;
    }
}
