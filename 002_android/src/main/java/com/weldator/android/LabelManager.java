/*
 * Stores a label in preferences and sends it to the host as a module configuration update. Reading
 * the label gives an empty string when none is stored.
 */
package com.weldator.android;

class LabelManager {

	private final WeldaTorService service;

	LabelManager(WeldaTorService service) {
		this.service = service;
	}

	static String getLabel() {
		String label = PreferenceStore.getString("com.weldator.label");
		if(label == null) {
			label = "";
		}
		return label;
	}

	boolean setLabel(final String label) {

		Logger.debug("LABEL", "setLabel()");

		if(!isValidLabel(label)) {
			Logger.warning("LABEL", "invalid label");
			return false;
		}

		// A null label is stored and sent as an empty string, which matches what getLabel returns
		// when nothing is stored.
		String labelFinal = label == null ? "" : label;

		PreferenceStore.putString("com.weldator.label", labelFinal);

		// send the new label to the host (module update)
		ApiClient.ModuleModel module = new ApiClient.ModuleModel();
		ApiClient.ModuleModel.ConfigurationModel configuration = new ApiClient.ModuleModel.ConfigurationModel();
		module.configuration = configuration;
		configuration.label = labelFinal;

		// Only configuration.label is filled in on the module model that the update task sends.
		service.mainModule.moduleStore.startUpdateTask(module);

		return true;
	}

	private boolean isValidLabel(final String label) {
		return true;
	}
}
