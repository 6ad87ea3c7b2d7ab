/*
 * Uses position updates to decide whether tracking enters an adaptive mode for sustained fast
 * travel, and what detection spacing that mode calls for. onPositionUpdate adds up unbroken time
 * at or above the speed threshold and tells the listener only when the mode flips.
 * getAdaptiveGranularity then widens the base granularity toward a speed-based target as that time
 * grows.
 */
package com.weldator.android;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

class SpeedAdaptivityController {

	private static final String logTag = "POSITIONING-TRACKING" + '-' + "SPEED-ADAPTIVITY-CONTROLLER";

	private static final int SPEED_THRESHOLD = 30000;// metri / ora
	private static final int TIME_THRESHOLD = 30;// minuti


	private float speed;
	private long lastPositionTime;
	private long highSpeedElapsedMs;
	private boolean adaptiveActive;
	private final int minDetectionInterval;
	private final int baseGranularity;
	private final SpeedAdaptiveListener listener;

	interface SpeedAdaptiveListener {

		void onAdaptiveModeChanged(boolean activated);
	}

	@NonNull private final WeldaTor.TrackingProfile.SpeedAdaptivity speedAdaptivity;

	SpeedAdaptivityController(
		final int baseGranularity,
		@NonNull final WeldaTor.TrackingProfile.SpeedAdaptivity speedAdaptivity,
		final int minTimeBetweenSuccessiveDetections,
		SpeedAdaptiveListener listener) {

		this.listener = listener;
		this.speed = 0;
		this.highSpeedElapsedMs = 0;
		this.lastPositionTime = SystemClock.elapsedRealtime();
		this.adaptiveActive = false;
		this.minDetectionInterval = minTimeBetweenSuccessiveDetections;
		this.baseGranularity = baseGranularity;
		this.speedAdaptivity = speedAdaptivity;

	}

	void onPositionUpdate(Position position) {

		// The first interval is measured from construction time.
		long elapsedMs = position.elapsedRealTime - lastPositionTime;
		lastPositionTime = position.elapsedRealTime;

		if(elapsedMs < 0) {
			Logger.error(logTag, "negative elapsed time. current, previous, result: " + position.elapsedRealTime + ", " + (position.elapsedRealTime - elapsedMs) + ", " + elapsedMs);
			// A timestamp earlier than the previous one counts as zero time instead of shrinking
			// the total.
			elapsedMs = 0;
		}

		speed = position.averageSpeed.value; // in m/s

		// The threshold is 30000 / 3600, about 8.33 m/s. Any slower update resets the total, so
		// only unbroken fast stretches count.
		if(speed < SPEED_THRESHOLD / 3600f) {
			highSpeedElapsedMs = 0;
		} else {
			highSpeedElapsedMs += elapsedMs;
		}

		// The mode turns on after 1,800,000 ms of fast travel, and turns off at the first slow
		// update.
		boolean adaptiveActiveNew = highSpeedElapsedMs >= TIME_THRESHOLD * 60 * 1000;

		if(adaptiveActive == adaptiveActiveNew) {
			return;
		}

		adaptiveActive = adaptiveActiveNew;
		Logger.debug(logTag, "Current speed: " + speed + "m/s, threshold for adaptive mode: " + SPEED_THRESHOLD / 3600f + "m/s");
		Logger.debug(logTag, "Elapsed time at high speed: " + TimeUnit.MILLISECONDS.toSeconds(highSpeedElapsedMs)
			+ "seconds, threshold for adaptive mode: "
			+ TimeUnit.MILLISECONDS.toSeconds(TIME_THRESHOLD * 60 * 1000) + "seconds");
		Logger.debug(logTag, "Adaptive tracking mode is: " + (adaptiveActive ? "ACTIVE" : "NOT ACTIVE"));

		if(listener != null) {
			listener.onAdaptiveModeChanged(adaptiveActive);
		}
	}

	/**
	 * @return the desired detection interval in the current state
	 */
	int getAdaptiveGranularity() {
		if(! adaptiveActive) {
			return baseGranularity;
		} else {

			// The ratio is capped at 1, so at or above the speed threshold this is 1,800,000 ms.
			double obj_convergence_time = TimeUnit.MINUTES.toMillis(TIME_THRESHOLD) * Math.min(speed / (SPEED_THRESHOLD / 3600f), 1.0);
			// With degree 0.5 this gives 900,000 ms, unless minDetectionInterval is larger.
			long obj_interval = Math.max((long) (speedAdaptivity.degree * obj_convergence_time), minDetectionInterval);
			// At 10 m/s over 900,000 ms, the target is 9,000 m.
			double obj_space = (speed * obj_interval) / 1000f; //metri

			// check evitare divisione per 0
			long convergence_time = (long) (obj_convergence_time / speedAdaptivity.degree);

			// A degree larger than obj_convergence_time makes the long cast zero. The base
			// granularity is returned then, instead of dividing by it below.
			if(convergence_time == 0) {
				Logger.error("POSITIONING-TRACKING", "convergence time = 0");
				return baseGranularity;
			}

			// minSpace è il baseGranularity
			// normalizzazione dell'obiettivo
			if(obj_space < baseGranularity) {
				obj_space = baseGranularity;
			}
			// distanza inseguimento lineare
			double multiplier = Math.min((double) highSpeedElapsedMs / convergence_time, 1); // moltiplicatore interpolazione
			double distance = obj_space - baseGranularity; // distanza target di convergenza
			double degree = 1;
			double space = baseGranularity + distance * Math.pow(multiplier, degree);

			Logger.debug("POSITIONING-TRACKING", "obj_space, multiplier, space: " + obj_space + ", " + multiplier + ", " + space);

			return (int) Math.round(space);
		}
	}
}
