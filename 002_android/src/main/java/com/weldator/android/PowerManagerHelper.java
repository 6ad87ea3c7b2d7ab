/*
 * Lazily created singleton that reports whether the screen is interactive, using double-checked
 * locking on a volatile field so only one instance is built.
 */
package com.weldator.android;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

class PowerManagerHelper {

	private static volatile PowerManagerHelper instance;

	private PowerManagerHelper() {
	}

	static PowerManagerHelper getInstance() {
		if (instance == null) {
			synchronized (PowerManagerHelper.class) {
				if (instance == null) {
					instance = new PowerManagerHelper();
				}
			}
		}
		return instance;
	}

	synchronized boolean isScreenInteractive(Context context) {
		// A null context and a missing PowerManager both yield true, so an unknown state counts as
		// interactive.
		if (context == null) return true;

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (powerManager == null) {
			Logger.error("UTILITY-SCREEN", "Null system service");
			return true;
		}

		// isInteractive exists from API 20; older versions fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			return powerManager.isInteractive();
		else
			return powerManager.isScreenOn();
	}
}
