package com.weldator.android;

import java.util.HashMap;

/**
 * Handles a specific {@link ExponentialBackoff} for each {@link ErrorCode}.
 */
class BackoffManager {

    private final HashMap<ErrorCode, ExponentialBackoff> backoffs = new HashMap<>();

    BackoffManager() {
        initBackoffs();
    }

    /**
     * Initialize all {@link ExponentialBackoff} for each {@link ErrorCode}.
     */
    private void initBackoffs() {
       // Every ErrorCode value gets its own backoff built from that code's min, max and
       // multiplier, so the 0 fallback in getDelay is reached only for a null error type.
       for(ErrorCode e : ErrorCode.values()) {
            backoffs.put(e, new ExponentialBackoff(e.getMinDelay(), e.getMaxDelay(), e.getDelayMultiplier()));
        }
    }

    /**
     * Gets the next delay for the specified type of error.
     * @param errorType Error type
     * @return Next delay to wait, or 0 if there is no backoff for the error type
     */
    long getDelay(ErrorCode errorType) {
        ExponentialBackoff backoff;
        // Each call advances the backoff of that error type.
        if((backoff = backoffs.get(errorType)) != null)
            return backoff.nextDelay();
        else
            return 0;
    }

    /**
     * Resets all {@link ExponentialBackoff}s
     */
    void resetBackoffs() {
        ExponentialBackoff eb;
        for(ErrorCode c : backoffs.keySet()) {
            if((eb = backoffs.get(c)) != null)
                eb.reset();
        }
    }

}
