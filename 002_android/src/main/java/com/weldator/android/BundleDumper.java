/*
 * Renders a Bundle's entries for logging, visiting only keys named by MessageKeys.MessageKey in
 * enum declaration order and skipping keys absent from the bundle.
 */
package com.weldator.android;

import android.os.Bundle;

class BundleDumper {
	/**
	 * Logs each present non-null value at info level and reports a present key holding null as an
	 * error; bundle must not be null.
	 */
	static void logBundle(Bundle bundle) {
		for (MessageKeys.MessageKey key: MessageKeys.MessageKey.values()) {
			if (bundle.containsKey(key.name())) {
				Object o = bundle.get(key.name());
				if (o != null)
					Logger.info("MESSAGE", key.name() + " = " + bundle.get(key.name()).toString());
				else
					Logger.error("MESSAGE", "error log bundle for param: " + key.name());
			}
		}
	}

	static String bundleToString(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();

		for (MessageKeys.MessageKey key :  MessageKeys.MessageKey.values()) {
			if (bundle.containsKey(key.name())) {
				Object o = bundle.get(key.name());
				if (o != null) {

					// Puts the separator before every entry but the first, giving A=1 || B=2; no
					// matching key yields an empty string.
					if (!builder.toString().isEmpty()) {
						builder.append(" || ");
					}

					builder.append(key.name());
					builder.append("=");
					builder.append(bundle.get(key.name()).toString());
				}
			}
		}
		return builder.toString();
	}
}
