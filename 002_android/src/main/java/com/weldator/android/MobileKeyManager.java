/*
 * Resolves the mobile key and derives its status from stored preferences. A dynamic key from the
 * preference store is preferred over the static key in app metadata. The status is stored under a
 * key that embeds the mobile key, while the client app is stored as JSON under one shared key. The
 * constructor reads this state once; updateStatus writes it and then mirrors it in memory.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

class MobileKeyManager {
    enum MobileKeyStatus {
        NOT_PROVIDED, // No mobile key is available.
        NOT_DETERMINED, // Key is provided but no status is stored for it yet.
        INVALID, // Stored client app is missing or unreadable.
        VALID_CLIENT_APP // Valid key and valid client app.
    }

    private MobileKeyStatus status;
    @Nullable
    private ApiClient.ClientAppModel clientApp;
    private final String mobileKey;

    MobileKeyManager(Context context) {
        String dynamicMobileKey = PreferenceStore.getString("com.weldator.dynamic-mobile-key");
        String staticMobileKey = PermissionUtils.getMetaDataString(context, "com.weldator.mobile_key");
        // The dynamic key wins whenever one is stored, even if a static key is also present.
        if (dynamicMobileKey != null) {
            mobileKey = dynamicMobileKey;
        } else {
            mobileKey = staticMobileKey;
        }

        // Returning here skips the status lookup, which would otherwise build its preference key
        // from a null key.
        if (mobileKey == null) {
            status = MobileKeyStatus.NOT_PROVIDED;
            return;
        }

        // Because status is stored per key, a newly resolved key reads as NOT_DETERMINED until
        // updateStatus runs for it.
        String storedStatus = PreferenceStore.getString(statusKey());
        if (storedStatus == null) {
            status = MobileKeyStatus.NOT_DETERMINED;
            return;
        }

        // The client app key is the same for every mobile key.
        String clientAppString = PreferenceStore.getString("com.weldator.client-app");
        if (clientAppString == null) {
            status = MobileKeyStatus.INVALID;
            return;
        }

        ApiClient.ClientAppModel app;
        try {
            // Any parse exception is turned into null, so it ends in INVALID just like a missing
            // value.
            app = new Gson().fromJson(clientAppString, ApiClient.ClientAppModel.class);
        } catch (Exception e) {
            app = null;
        }

        if (app == null) {
            status = MobileKeyStatus.INVALID;
            return;
        }

        // A stored name that is not an enum constant makes valueOf throw, and a stored
        // NOT_DETERMINED or INVALID with a readable client app reaches the exception below.
        if (MobileKeyStatus.valueOf(storedStatus) == MobileKeyStatus.VALID_CLIENT_APP) {
            clientApp = app;
            status = MobileKeyStatus.valueOf(storedStatus);
            return;
        }

        Logger.error("MobileKey", "All checks passed but stored status is not VALID_CLIENT_APP");
        throw new RuntimeException("All checks passed but stored status is not VALID_CLIENT_APP");
    }

    private String statusKey() {
        return "com.weldator.mobile-key:" + mobileKey;
    }

    /**
     * Checks only the static metadata key and ignores any dynamic key in the preference store.
     */
    static boolean hasStoredMobileKey(Context context) {
        return PermissionUtils.getMetaDataString(context, "com.weldator.mobile_key") != null;
    }

    String getMobileKey() {
        return mobileKey;
    }

    MobileKeyStatus getStatus() {
        return status;
    }

    @Nullable
    ApiClient.ClientAppModel getClientApp() {
        return clientApp;
    }

    /**
     * Only NOT_DETERMINED, INVALID and VALID_CLIENT_APP are persisted. Any other status returns false and
     * leaves the fields unchanged. In-memory state changes only after the writes succeed, and the
     * && chain skips the second write when the first fails.
     */
    boolean updateStatus(MobileKeyStatus status, ApiClient.ClientAppModel app) {
        boolean updateSuccessful = false;
        switch (status) {
            case NOT_DETERMINED:
            case INVALID:
                // Without a stored client app the constructor reads INVALID back.
                updateSuccessful = PreferenceStore.putString(statusKey(), status.name()) &&
                        PreferenceStore.remove("com.weldator.client-app");
                break;
            case VALID_CLIENT_APP:
                try {
                    // A serialization failure is caught and reported as false, and it leaves the
                    // stored values untouched.
                    String string = new Gson().toJson(app);
                    updateSuccessful =
                            PreferenceStore.putString(statusKey(), status.name()) &&
                                    PreferenceStore.putString("com.weldator.client-app", string);
                } catch (Exception e) {
                    updateSuccessful = false;
                }
                break;
        }

        // For every persisted status the passed app is kept in memory, although only
        // VALID_CLIENT_APP writes it to storage.
        if (updateSuccessful) {
            this.status = status;
            clientApp = app;
        } else {
            Logger.error("MobileKey", "Error occurred during set of status an client app");
        }
        return updateSuccessful;
    }

    boolean isValidClientApp() {
        return status == MobileKeyStatus.VALID_CLIENT_APP;
    }
}
