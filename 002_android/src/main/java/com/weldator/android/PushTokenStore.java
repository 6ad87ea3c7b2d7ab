/*
 * Persists the push token as the JSON of a full module model under one preference key and hands
 * the same model to a ConfigUpdater. loadPushToken parses that JSON back and returns only its push
 * part.
 */
package com.weldator.android;

import com.google.gson.Gson;

class PushTokenStore {

    /**
     * Builds the model with configuration and push already set, so callers can write the token
     * field without null checks.
     */
    private ApiClient.ModuleModel createEmptyModel() {
        ApiClient.ModuleModel model = new ApiClient.ModuleModel();
        ApiClient.ModuleModel.ConfigurationModel configurationModel = new ApiClient.ModuleModel.ConfigurationModel();
        model.configuration = configurationModel;
        configurationModel.push = new ApiClient.ModuleModel.ConfigurationModel.PushModel();
        return model;
    }

    ApiClient.ModuleModel.ConfigurationModel.PushModel loadPushToken() {
        String storedPushTokenJson = PreferenceStore.getString("com.weldator.push_notifications_simple_token.v1");
        // Null when nothing was stored or the preference read failed.
        if(storedPushTokenJson == null) {
            return null;
        }
        // saveToken stores a whole module model, so the push model is read out of it.
        return new Gson()
                .fromJson(storedPushTokenJson, ApiClient.ModuleModel.class).configuration.push;
    }

    void saveToken(ConfigUpdater configUpdater, String token) {
        ApiClient.ModuleModel model = createEmptyModel();
        model.configuration.push.token = token;
        String storedTokenJson = new Gson().toJson(model);
        // The token is stored before the update task starts. A failed store is not reported to the
        // caller.
        PreferenceStore.putString("com.weldator.push_notifications_simple_token.v1", storedTokenJson);
        configUpdater.startUpdateTask(model);
    }

    String getStoredToken() {
        return PreferenceStore.getString("com.weldator.push_notifications_simple_token.v1");
    }

}
