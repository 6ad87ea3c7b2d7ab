/*
 * Holds the time span of a stay in seconds, an adjustable offset that marks where duration
 * counting begins, and an optional area of type T. The offset defaults to the start, so the
 * duration is end minus start until setOffsetSeconds moves it. For example, start 100, end 400 and
 * offset 250 give a duration of 150.
 */
package com.weldator.android;

import androidx.annotation.NonNull;

class Visit<T extends LOIArea> {
    private final long startSeconds;
    private final long endSeconds;
    private long offsetSeconds;
    private T area;

    Visit(long timestampStartSeconds, long timestampEndSeconds) {
        startSeconds = timestampStartSeconds;
        endSeconds = timestampEndSeconds;
        // set the default value
        offsetSeconds = timestampStartSeconds;
    }

    long getStartSeconds() { return startSeconds; }

    long getOffsetSeconds() {
        return offsetSeconds;
    }

    void setOffsetSeconds(long timestampOffsetSeconds) {
        this.offsetSeconds = timestampOffsetSeconds;
    }

    long getEndSeconds() { return endSeconds; }

    /**
     * An offset later than the end yields a negative duration.
     */
    long getDurationSeconds() { return endSeconds - offsetSeconds; }

    T getArea() { return area; }

    void setArea(T area) { this.area = area; }

    @NonNull
    @Override
    public String toString() {

        // The string is built by hand in JSON form. The area is inserted through its own toString
        // without quoting, or as null when unset, and the duration is computed the same way as in
        // getDurationSeconds.
        return "{\"timestampStartSeconds\":" +
                startSeconds +
                ",\"timestampEndSeconds\":" +
                endSeconds +
                ",\"timestampOffsetSeconds\":" +
                offsetSeconds +
                ",\"durationSeconds\":" +
                (endSeconds - offsetSeconds) +
                ",\"area\":" +
                (area == null ? "null" : area.toString()) +
                "}";
    }
}
