/*
 * Stores a profile label in the key-value store and sends it through the module synchronizer as a
 * configuration update that carries only the label.
 */
package com.weldator.android;

class LabelManager {

    private static final String KVK_PROFILE_LABEL = "com.weldator.label";

    private final WeldaTorService service;

    LabelManager(WeldaTorService service) {
        this.service = service;
    }

    static String getLabel() {
        String label = KeyValueStore.getString(KVK_PROFILE_LABEL);
        // An unset label reads as the empty string.
        return label != null ? label : "";
    }

    private boolean isValidLabel(String label) {
        // Every label is currently accepted
        return true;
    }

    boolean setLabel(String label) {
        Logger.debug("LABEL", "setLabel()");
        // isValidLabel accepts every value, so this branch is never taken and setLabel always
        // returns true.
        if (!isValidLabel(label)) {
            Logger.warn("LABEL", "invalid label");
            return false;
        }
        // A null label is stored and sent as "", which matches the empty default returned by
        // getLabel.
        if (label == null) {
            label = "";
        }
        // update the local storage
        KeyValueStore.putString(KVK_PROFILE_LABEL, label);
        // propagate the updated configuration
        ApiClient.ModuleModel module = new ApiClient.ModuleModel();
        ApiClient.ModuleModel.ConfigurationModel conf = new ApiClient.ModuleModel.ConfigurationModel();
        module.configuration = conf;
        conf.label = label;
        service.components.moduleSynchronizer.update(module);
        return true;
    }

}
