package com.weldator.android;

/**
 * Categories of failed requests, each with the bounds of its retry backoff in milliseconds.
 */
enum ErrorCode {

    CLIENT_ERROR(60000L, 86400000L, 2F),
    SERVER_ERROR(30000L, 3600000L, 2F),
    NULL_RESPONSE(30000L, 3600000L, 2F),
    NO_NETWORK(30000L, 3600000L, 2F),
    UNEXPECTED_ERROR(60000L, 86400000L, 2F);

    private final long minDelay;
    private final long maxDelay;
    private final float delayMultiplier;

    ErrorCode(long minDelay, long maxDelay, float delayMultiplier) {
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.delayMultiplier = delayMultiplier;
    }

    long getMinDelay() {
        return minDelay;
    }

    long getMaxDelay() {
        return maxDelay;
    }

    float getDelayMultiplier() {
        return delayMultiplier;
    }
}
