/*
 * Asks GoogleApiAvailability whether Google Play services can be used on this device, maps the
 * status code to a WeldaTor.RequestResult and logs the outcome.
 */
package com.weldator.android;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * @hide
 */
class PlayServicesChecker {

	static WeldaTor.RequestResult checkPlayServices(Context context) {
		Logger.info("GOOGLE-API-CONNECTION-MANAGER", "Checking Play services");

		WeldaTor.RequestResult result;
		// The mapping happens in toRequestResult; the branches here only choose the log message.
		if ((result = toRequestResult(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context))) == WeldaTor.RequestResult.SUCCESS) {
			Logger.info("GOOGLE-API-CONNECTION-MANAGER", "Play services check: Success");
		} else if (result == WeldaTor.RequestResult.PLAY_SERVICES_RECOVERABLE_ERROR) {
			Logger.info("GOOGLE-API-CONNECTION-MANAGER", "Play services check: User recoverable error");
		} else {
			Logger.info("GOOGLE-API-CONNECTION-MANAGER", "Play services check: User un-recoverable error");
		}

		return result;
	}

	private static WeldaTor.RequestResult toRequestResult(final int code) {
		if (code == ConnectionResult.SUCCESS) {
			return WeldaTor.RequestResult.SUCCESS;
		} else if (GoogleApiAvailability.getInstance().isUserResolvableError(code)) {
			// For a user-resolvable code, the raw code is attached to the returned result in a
			// Bundle under com.play_service_error_code, where callers can read the original code.
			WeldaTor.RequestResult result = WeldaTor.RequestResult.PLAY_SERVICES_RECOVERABLE_ERROR;

			Bundle bundle = new Bundle();
			bundle.putInt("com.play_service_error_code", code);
			result.setExtras(bundle);

			return result;
		} else {
			// Any other non-success code gives PLAY_SERVICES_UNRECOVERABLE_ERROR, with no extras
			// set here.
			return WeldaTor.RequestResult.PLAY_SERVICES_UNRECOVERABLE_ERROR;
		}
	}
}
