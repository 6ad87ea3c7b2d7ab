/*
 * Decides whether tracking is in a high-speed adaptive mode and, while it is, widens the distance
 * granularity. update expects positions in time order. It adds up how long the average speed has
 * stayed at or above about 8.33 m/s (30 km/h) and notifies the listener when that run reaches 30
 * minutes or ends. getGranularity returns the base value outside that mode. Inside it, the result
 * blends from the base toward the distance covered at the current speed over a time window scaled
 * by the profile degree.
 */
package com.weldator.android;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

class SpeedAdaptivityController {

    interface SpeedAdaptiveListener {
        void onAdaptiveStatusChanged(boolean currentStatus);
    }

    private static final String TAG_POSITIONING_BASE = "POSITIONING-TRACKING";
    /**
     * 8.333333 m/s equals 30 km/h.
     */
    private static final float TRACKING_ADAPTIVE_SPEED_MPS = 8.333333F;
    /**
     * 1,800,000 ms is 30 minutes of unbroken high speed needed to enter adaptive mode.
     */
    private static final long TRACKING_ADAPTIVE_HIGHSPEED_THRESHOLD_MILLISECONDS = 1800000L;
    /**
     * Also 30 minutes: the longest time window, which getGranularity scales down in proportion to
     * speed.
     */
    private static final double TRACKING_ADAPTIVE_MAX_TIMEWINDOW_MILLISECONDS = 1.8E06;

    private static final String TAG = TAG_POSITIONING_BASE + "-SPEED-ADAPTIVITY-CONTROLLER";
    private final int baseGranularity;
    @NonNull
    private final WeldaTor.TrackingProfile.SpeedAdaptivity profile;
    private final SpeedAdaptiveListener listener;
    private final int minTimeBetweenDetections;
    private float speed;
    private long highSpeedElapsed;
    private long lastElapsedRealtime;
    private boolean adaptiveActive;

    SpeedAdaptivityController(int baseGranularitySeconds, @NonNull WeldaTor.TrackingProfile.SpeedAdaptivity trackingProfile, int minTimeBetweenSuccessiveDetections, SpeedAdaptiveListener listener) {
        this.listener = listener;
        speed = 0;
        highSpeedElapsed = 0;
        // Baseline for the first update, so that update's elapsed time is measured from
        // construction.
        lastElapsedRealtime = SystemClock.elapsedRealtime();
        adaptiveActive = false;
        minTimeBetweenDetections = minTimeBetweenSuccessiveDetections;
        baseGranularity = baseGranularitySeconds;
        profile = trackingProfile;
    }

    void update(Position position) {
        final long currentElapsedRealtime = position.elapsedRealTime;
        // The baseline is replaced before the negative check, so after a backward jump the next
        // update measures from the new, earlier time.
        long elapsedTime = currentElapsedRealtime - lastElapsedRealtime;
        lastElapsedRealtime = currentElapsedRealtime;
        if (elapsedTime < 0) {
            // ELAPSED TIME MUST BE POSITIVE
            Logger.error(TAG, "negative elapsed time. current, previous, result: " + position.elapsedRealTime + ", " + (currentElapsedRealtime - elapsedTime) + ", " + elapsedTime);
            elapsedTime = 0; // recover and behave as-if current detection is valid but has zero elapsed time.
        }
        speed = position.averageSpeed.value;

        // update elapsed time at high speed
        if (speed < TRACKING_ADAPTIVE_SPEED_MPS) {
            // reset
            highSpeedElapsed = 0;
        } else {
            // count
            highSpeedElapsed += elapsedTime;
        }

        // update adaptive status
        final boolean newAdaptiveStatus = highSpeedElapsed >= TRACKING_ADAPTIVE_HIGHSPEED_THRESHOLD_MILLISECONDS;
        // For example, updates every 60 s at 10 m/s add 60,000 ms each and reach 1,800,000 ms at
        // the 30th update, switching the mode on.
        if (adaptiveActive != newAdaptiveStatus) {
            adaptiveActive = newAdaptiveStatus;
            Logger.debug(TAG, "Current speed: " + speed + "m/s, threshold for adaptive mode: " + TRACKING_ADAPTIVE_SPEED_MPS + "m/s");
            Logger.debug(TAG, "Elapsed time at high speed: " + TimeUnit.MILLISECONDS.toSeconds(highSpeedElapsed) + "seconds, threshold for adaptive mode: " + TimeUnit.MILLISECONDS.toSeconds(TRACKING_ADAPTIVE_HIGHSPEED_THRESHOLD_MILLISECONDS) + "seconds");
            Logger.debug(TAG, "Adaptive tracking mode is: " + (adaptiveActive ? "ACTIVE" : "NOT ACTIVE"));
            if (listener != null) {
                listener.onAdaptiveStatusChanged(adaptiveActive);
            }
        }
    }

    /**
     * Worked example with base 100, speed 10 m/s, degree 0.5, highSpeedElapsed 1,800,000 and a
     * smaller minimum. The speed ratio caps at 1, so maxElapsedTime is 1,800,000 and elapsedTime
     * is 900,000. That gives space 9000 and convergenceTime 3,600,000, so multiplier is 0.5. The
     * result is 100 + 8900 × 0.5 = 4550.
     */
    int getGranularity() {
        if (!adaptiveActive) {
            return baseGranularity;
        }

        final double maxElapsedTime = Math.min(speed / TRACKING_ADAPTIVE_SPEED_MPS, 1.0) * TRACKING_ADAPTIVE_MAX_TIMEWINDOW_MILLISECONDS;
        final long elapsedTime = Math.max((long) (maxElapsedTime * profile.degree), minTimeBetweenDetections);
        final double space = speed * elapsedTime / 1E3f;
        final long convergenceTime = (long) (maxElapsedTime / profile.degree);
        // Returns the base granularity here instead of dividing by a zero convergence time.
        if (convergenceTime == 0L) {
            Logger.error(TAG_POSITIONING_BASE, "convergence time = 0");
            return baseGranularity;
        }
        // Keeps the target at or above the base, so the granularity never shrinks below
        // baseGranularity.
        final double obj_space = (space < baseGranularity) ? baseGranularity : space; // min. obj space = Granularity
        // The multiplier caps at 1 once high-speed time reaches convergenceTime. Raising it to the
        // power 1.0 leaves it unchanged, so the growth is linear.
        final double multiplier = Math.min((double) highSpeedElapsed / (double) (convergenceTime), 1.0D);
        final double result = baseGranularity + (obj_space - baseGranularity) * Math.pow(multiplier, 1.0);
        Logger.debug(TAG_POSITIONING_BASE, "obj_space, multiplier, space: " + obj_space + ", " + multiplier + ", " + result);
        return (int) Math.round(
                result
        );
    }
}
