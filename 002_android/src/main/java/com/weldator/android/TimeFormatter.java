/*
 * Shifts epoch timestamps by the offset difference between UTC and the device's default time zone.
 * It also converts between ISO-style strings, Joda DateTime values in UTC and epoch milliseconds.
 * Both zones are captured once when the class loads.
 */
package com.weldator.android;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

class TimeFormatter {
    private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    private static final TimeZone defaultZone = TimeZone.getDefault();

    @SuppressWarnings("WeakerAccess")
    static long currentAdjustedMillis() {
        return toAdjustedMillis(System.currentTimeMillis());
    }

    static long toAdjustedMillis(long timestamp) {
        return timestamp + computeOffsetDelta(timestamp, utcZone, defaultZone);
    }

    /**
     * In every sign branch the result works out to zone2's offset minus zone1's offset; with UTC
     * at 0 and a default zone at +3600000, toAdjustedMillis adds one hour.
     */
    private static long computeOffsetDelta(long timestamp, TimeZone zone1, TimeZone zone2) {
        int first, second, result;
        first = zone1.getOffset(timestamp);
        second = zone2.getOffset(timestamp);

        if (first >= 0) {
            result = -1 * (first + (second > 0 ? -1 * second : Math.abs(second)));
        } else {
            result = (second > 0 ? second : Math.abs(second) * -1) + Math.abs(first);
        }
        return result;
    }

    DateTime parseDateTime(String date) {
        // Joda parses the string as ISO 8601 and throws IllegalArgumentException when it cannot.
        return new DateTime(date);
    }

    long parseMillis(String date) {
        return parseDateTime(date).getMillis();
    }

    String formatIsoDate(long timestamp) {
        // The literal Z is correct only because toDateTime always builds the value in UTC.
        return toDateTime(timestamp).toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    DateTime toDateTime(long timestamp) {
        return new DateTime(timestamp, DateTimeZone.UTC);
    }
}
