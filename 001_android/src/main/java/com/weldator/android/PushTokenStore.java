/*
 * Stores a push token as a JSON-serialized module model under one storage key and reads it back.
 * savePushToken builds an empty model, sets the token, stores the JSON and passes the model to the
 * session; getPushModel parses the stored JSON and returns its push part, or null when nothing is
 * stored.
 */
package com.weldator.android;

import com.google.gson.Gson;

class PushTokenStore {

    private static final String PUSH_MODEL_PREF_KEY = "com.weldator.push_notifications_simple_token.v1";

    /**
     * Fills in configuration and push, so savePushToken can set the token without null checks.
     */
    private ApiClient.ModuleModel buildDefaultModel() {
        ApiClient.ModuleModel mod = new ApiClient.ModuleModel();
        ApiClient.ModuleModel.ConfigurationModel config = new ApiClient.ModuleModel.ConfigurationModel();
        mod.configuration = config;
        ApiClient.ModuleModel.ConfigurationModel.PushModel pushModel = new ApiClient.ModuleModel.ConfigurationModel.PushModel();
        config.push = pushModel;
        return mod;
    }

    ApiClient.ModuleModel.ConfigurationModel.PushModel getPushModel() {
        String data = StorageHelper.getString(PUSH_MODEL_PREF_KEY);
        if (data == null) {
            return null;
        } else {
            Gson gson = new Gson();
            ApiClient.ModuleModel model = gson.fromJson(data, ApiClient.ModuleModel.class);
            // Relies on the stored JSON carrying a configuration object, as savePushToken always
            // writes one.
            return model.configuration.push;
        }
    }

    void savePushToken(ModuleSession module, String pushToken) {
        ApiClient.ModuleModel model = buildDefaultModel();
        model.configuration.push.token = pushToken;
        Gson gson = new Gson();
        String data = gson.toJson(model);
        StorageHelper.putString(PUSH_MODEL_PREF_KEY, data);
        module.updateModule(model);
    }

    /**
     * Returns the whole stored JSON document, not the bare token.
     */
    String getStoredToken() {
        return StorageHelper.getString(PUSH_MODEL_PREF_KEY);
    }
}
