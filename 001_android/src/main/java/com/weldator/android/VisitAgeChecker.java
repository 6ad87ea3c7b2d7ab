package com.weldator.android;

import java.util.concurrent.TimeUnit;

/**
 * Checks whether a visit span lasts less than five minutes
 */
class VisitAgeChecker {

    private static final long VISIT_WINDOW_SECONDS = TimeUnit.MINUTES.toSeconds(5);

    boolean isRecent(Visit<?> span) {
        // Strict, so a span of exactly 300 seconds does not count as recent.
        boolean result = span.getDurationSeconds() < VISIT_WINDOW_SECONDS;
        return result;
    }
}
