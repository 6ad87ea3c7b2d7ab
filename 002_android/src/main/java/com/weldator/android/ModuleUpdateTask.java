/*
 * Merges an incoming module update into ConfigUpdater's local model in the background. The result
 * is pushed to the server only when the main module is ready and updatePending is set.
 */
package com.weldator.android;

import android.content.Context;

/**
 * @exclude
 */
class ModuleUpdateTask extends ThreadedTaskBase<Void> {

	final ConfigUpdater configUpdater;
	final ApiClient.ModuleModel model;

	ModuleUpdateTask(ConfigUpdater configUpdater, Context context, ApiClient.ModuleModel update) {
		super(context);

		this.configUpdater = configUpdater;
		this.model = update;
	}

	@Override
	protected Void doInBackground() {
		Logger.debug("MODULE UPDATE", "update()");

		// Same lock as updateModuleOnServer, so patching localModel and diffing it never overlap.
		synchronized (configUpdater) {
			Logger.debug("MODULE UPDATE", "Patching current local");
			ObjectPatcher patcher = new ObjectPatcher();
			patcher.patchFields(model, configUpdater.localModel, ApiClient.ModuleModel.class);

			// When the main module is not ready, nothing is sent now. A RetryRunnable for this
			// task is posted to the service handler after 3000 ms, and the merge already applied
			// to localModel stays in place.
			if (!configUpdater.weldaTorService.mainModule.isReadyToStart()) {
				final ModuleUpdateTask t = this;

				// not ready yet; post a retry after 3 seconds
				configUpdater.weldaTorService.getHandler().postDelayed(new RetryRunnable(t), 3000);
				return null;
			}

			if (configUpdater.updatePending) {
				configUpdater.updateModuleOnServer();
			}
		}

		return null;
	}
}
