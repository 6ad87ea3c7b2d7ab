/*
 * Keeps a module model held on the device in step with the copy on the server. init loads the last
 * known server copy from preferences, or downloads it when none is stored or the stored one is
 * older than ten days, then compares it with localModel and sends any difference through
 * updateModuleOnServer. A send carries a diff of localModel against remoteModel, unless
 * updateFailedFlag shows that the previous send got no successful reply, in which case the whole
 * localModel is sent. A successful reply becomes the new remoteModel and is stored. Failures
 * schedule a timer message after a backoff delay, and lack of connectivity defers the work to a
 * connectivity listener.
 */
package com.weldator.android;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Provieds a means to synchronize Module data stored locally with that stored
 * on the server.
 * <p>
 * The synchronization is two way:
 * <p>
 * (1). On startup, the CurrentOnServer to (Module that is currently on the
 * server) is read from the server and compared with that stored locally
 * (LocalModule), if there is any difference then remote update is issued.
 * <p>
 * (2). If LocalModule changes, then remote update is issued passing the new
 * LocalModule to the server.
 * <p>
 * On receiving a successful reply to any of the above to operations;
 * CurrentOnServer (local copy of the module that is on the server) is updated
 * to reflect the module that was just store on the server.
 * <p>
 * Remote update operation is implemented by patching the remote module with
 * local updates to reflect the module that is stored locally. The local updates
 * are the difference between CurrentOnServer and LocalModule.
 * <p>
 * Remote update is postponed until there is a network connection.
 * <p>
 * CurrentOnServer is stored locally and also read on startup.
 *
 * @exclude
 */
class ConfigUpdater {

	/**
	 * Supplies the context, looper, handler target and mainModule that this class and
	 * ModuleUpdateTask use.
	 */
	final WeldaTorService weldaTorService;
	private ApiClient apiClient;
	/**
	 * Package-visible because ModuleUpdateTask patches it in place while holding this object's
	 * lock; setLocalModel replaces it.
	 */
	ApiClient.ModuleModel localModel;
	/**
	 * Last module known to be on the server and the base for every diff. It stays null until it is
	 * read from storage or downloaded, and updateModuleOnServer sends nothing while it is null.
	 */
	private ApiClient.ModuleModel remoteModel;
	private final BackoffManager backoff;

	/**
	 * Persisted. Raised when a send is requested while patchInProgress is set, and replayed by
	 * applyResponseModel after the next successful reply.
	 */
	final private PersistentObjectsHandler.DefaultPersistentObjectHandler<Boolean> moduleChangedFlag;
	/**
	 * Persisted, so it survives a restart. It is true from just before a patch request until a
	 * successful reply with a body; while it is true, the next send uses the whole localModel.
	 */
	final private PersistentObjectsHandler.DefaultPersistentObjectHandler<Boolean> updateFailedFlag;

	/**
	 * Becomes true only once remoteModel is known. ModuleUpdateTask and the reconnect listener
	 * call updateModuleOnServer only when it is set.
	 */
	boolean updatePending = false;
	/**
	 * Keeps updateModuleOnServer from stacking more than one reconnect listener while offline.
	 */
	private boolean networkListenerRegistered = false;
	private boolean patchInProgress = false;

	/**
	 * Only builds state; no storage read or request happens until init.
	 */
	ConfigUpdater(WeldaTorService weldaTorService, ApiClient.ModuleModel module) {
		this.weldaTorService = weldaTorService;
		this.localModel = module;
		
		this.backoff = new BackoffManager();

		moduleChangedFlag = new PersistentObjectsHandler.DefaultPersistentObjectHandler<Boolean>(
				new TypeToken<Boolean>() {},
				"com.weldator.module-changed-storage-key.v1",
				false);

		updateFailedFlag = new PersistentObjectsHandler.DefaultPersistentObjectHandler<Boolean>(
				new TypeToken<Boolean>() {},
				"com.weldator.update-failed-storage-key.v1",
				false);
	}


	/**
	 * @param apiClient Must  be set.
	 */
	void init(ApiClient apiClient) {
		Logger.debug("MODULE UPDATE", "ModuleInfoUpdater.init()");

		// Must be assigned before loadCurrentOnServer, because downloadCurrentFromServer and
		// updateModuleOnServer both dereference apiClient.
		this.apiClient = apiClient;

		loadCurrentOnServer();
	}

	// PUBLIC UPDATE MODEL
	void startUpdateTask(ApiClient.ModuleModel module) {
		// The task merges the given module into localModel under this object's lock and may then
		// call updateModuleOnServer; compare setLocalModel, which swaps the reference without
		// sending anything.
		new ModuleUpdateTask(this, weldaTorService.getContext(), module).execute();
	}

	void setLocalModel(ApiClient.ModuleModel module) {
		this.localModel = module;
	}

	private void loadCurrentOnServer() {
		// A stale or missing timestamp forces a download. Otherwise the stored JSON is used as the
		// server copy without contacting the server.
		if (isCurrentOnServerStale()) {
			Logger.info("MODULE UPDATE", "Current on server to be downloaded");
			downloadAndCompare();
		} else {
			Logger.info("MODULE UPDATE", "Current on server NOT to be downloaded");
			ApiClient.ModuleModel storedCurrentOnServer;
			// A fresh timestamp with no stored JSON still falls back to downloading.
			if ((storedCurrentOnServer = readStoredCurrentOnServer()) == null) {
				Logger.error("MODULE UPDATE", "No CurrentOnServer found in storage. Downloading");
				downloadAndCompare();
			} else {
				try {
					Logger.info("MODULE UPDATE", "Current on server found in storage: " + (new Gson().toJson(storedCurrentOnServer)));
				} catch (Exception e) {
					// ignore. needed just for logging
				}
				remoteModel = storedCurrentOnServer;
				// updatePending is enabled before the comparison, so later local changes can also
				// trigger sends.
				updatePending = true;
				compareWithRemote();
			}
		}
	}
	
	
	private ApiClient.ModuleModel readStoredCurrentOnServer() {
		String json;
		if ((json = PreferenceStore.getString("com.weldator.current-on-server.v1")) == null) {
			return null;
		} else {
			return new Gson().fromJson(json, ApiClient.ModuleModel.class);
		}
	}

	private void storeCurrentOnServer(ApiClient.ModuleModel currentOnServer, long now) {
		try {
			// The JSON and the timestamp are written together; the timestamp drives
			// isCurrentOnServerStale. A storage failure is only logged, and the in-memory
			// remoteModel is still updated by rememberCurrentOnServer.
			PreferenceStore.putString("com.weldator.current-on-server.v1", new Gson().toJson(currentOnServer));
			PreferenceStore.putLong("com.weldator.current-on-server-refresh.v1", now);
		} catch (Exception e) {
			Logger.error("MODULE UPDATE", "Error storing current on server, cause: " + e.getClass().getName());
		}
	}

	private boolean isCurrentOnServerStale() {
		long refreshTimestamp;
		// The code treats -1 as the value meaning that no refresh time was ever stored.
		if ((refreshTimestamp = PreferenceStore.getLong("com.weldator.current-on-server-refresh.v1")) == -1) {
			Logger.debug("MODULE UPDATE", "Current On Server never stored");
			return true;
		} else if (System.currentTimeMillis() > (refreshTimestamp + 864000000L)) {
			Logger.debug("MODULE UPDATE", "Last refresh of Current On Server is TOO OLD: " + refreshTimestamp);
			return true;
		} else {
			Logger.debug("MODULE UPDATE", "Last refresh of Current On Server is OK: " + refreshTimestamp);
			return false;
		}
	}

	private void rememberCurrentOnServer(ApiClient.ModuleModel module) {
		this.remoteModel = module;
		// Uses the current time, so each successful reply restarts the ten-day staleness window.
		storeCurrentOnServer(module, System.currentTimeMillis());
	}

	void downloadAndCompare() {
		// True only after a SUCCESS reply with a body has been applied. Otherwise a listener or a
		// timer message takes over, and no comparison happens now.
		if(downloadCurrentFromServer()) {
			updatePending = true;
			compareWithRemote();
		}
	}

	private void compareWithRemote() {
		ObjectPatcher patcher = new ObjectPatcher();
		// When the models differ, the actual patch content is computed later in
		// updateModuleOnServer.
		if (!patcher.isSameModule(localModel, remoteModel)) {
			Logger.debug("MODULE UPDATE", "NOT equal. update needed");
			updateModuleOnServer();
		} else {
			Logger.debug("MODULE UPDATE", "equal. NO update needed");
		}
	}

	synchronized void updateModuleOnServer() {
		// A second request is not queued. It only raises moduleChangedFlag, which causes one more
		// send after the current send succeeds.
		if (patchInProgress) {
			Logger.info("MODULE UPDATE", "Already a patch in progress, returning");
			moduleChangedFlag.set(true);
			return;
		}

		// Without a server copy there is no base for a diff, so nothing is sent;
		// downloadAndCompare will compare once the copy arrives.
		if (remoteModel == null) {
			try {
				Logger.error("MODULE UPDATE", "Null current on server when updateModuleOnServer() is called. Local: " + new Gson().toJson(localModel));
			} catch (Exception e) {
				// ignore. needed for logging
			}
			return;
		}

		// While offline, a single listener is registered. When the device reconnects, the listener
		// removes itself, clears networkListenerRegistered under the lock and retries if
		// updatePending is set.
		if (!apiClient.connectivityMonitor.isConnected()) {
			Logger.debug("MODULE UPDATE", "No network connection");

			if (networkListenerRegistered) {
				Logger.debug("MODULE UPDATE", "Network listener already registered");
				return;
			}

			Logger.debug("MODULE UPDATE", "Setting network listener");
			apiClient.connectivityMonitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
				@Override
				public void onConnected() {
					// Removed first so that the listener fires only once.
					apiClient.connectivityMonitor.removeListener(this);

					synchronized (ConfigUpdater.this) {
						networkListenerRegistered = false;

						if (updatePending) {
							updateModuleOnServer();
						}
					}
				}

				@Override
				public void onDisconnected() {
				}
			}, weldaTorService.getLooper());
			// Set while this method still holds the lock. A callback firing at once on another
			// thread blocks in its synchronized block until this method returns, so it cannot
			// clear the flag before it is set.
			networkListenerRegistered = true;
			Logger.debug("MODULE UPDATE", "Set network listener");
		} else {
			try {
				Logger.debug("MODULE UPDATE", "local: " + new Gson().toJson(localModel));
				Logger.debug("MODULE UPDATE", "remote: " + new Gson().toJson(remoteModel));
			} catch (Exception e) {
				// ignore. needed for logging
			}

			// Cleared again on both exit paths below: the null-patch return, and after the request
			// completes.
			patchInProgress = true;

			ApiClient.ModuleModel patch;
			if (updateFailedFlag.get()) {
				patch = localModel;
			} else {
				ObjectPatcher patcher = new ObjectPatcher();
				patch = (ApiClient.ModuleModel) patcher.computeDifference(localModel, remoteModel);
			}
			// A null patch clears patchInProgress and sends no request; updateFailedFlag keeps its
			// current value.
			if (patch == null) {
				Logger.warning("MODULE UPDATE", "Nothing to update");
				patchInProgress = false;
				return;
			} else {
				try {
					Logger.debug("MODULE UPDATE", "sending patch:" + new Gson().toJson(patch));
				} catch (Exception e) {
					// ignore. needed for logging
				}
			}


			// send patch. if successful, set remote to local
			updateFailedFlag.set(true);

			// Kept only so that handleUpdateResponse can log what was sent.
			ApiClient.ModuleModel finalPatch = patch;
			// The response is used directly, so the whole exchange runs on the calling thread
			// while this object's lock is held.
			ApiClient.ApiResponse<ApiClient.ModuleModel> response = apiClient.performRequest(((ApiClient.IOperationsApi) apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS)).updateModule(apiClient.moduleId, patch));

			// Cleared before the reply is handled, because a successful reply may call
			// updateModuleOnServer again to replay moduleChangedFlag.
			patchInProgress = false;
			handleUpdateResponse(finalPatch, response);
		}
	}

	private void handleUpdateResponse(ApiClient.ModuleModel patch, ApiClient.ApiResponse<ApiClient.ModuleModel> response) {
		Logger.warning("MODULE UPDATE", "Response; " + response.status.statusCode.name());
		// Only SUCCESS applies the reply. Each other category schedules ELAPSED_TIMER_PATCH_MODULE
		// after a delay from the backoff for its error code, and the default case borrows the
		// NULL_RESPONSE backoff.
		switch (response.status.statusCode) {
			case SUCCESS:
				// The boolean result is ignored here; when the body is null, applyResponseModel
				// schedules its own retry.
				applyResponseModel(response, MessageKeys.ELAPSED_TIMER_PATCH_MODULE);
				break;
			case CLIENT_ERROR:
				try {
					Logger.error("MODULE UPDATE", "Client error while updating module. code: " + response.status.code + "; update: " + (new Gson().toJson(patch)));
				} catch (Exception e) {
					// ignore. needed for logging
				}

				int delay_client = (int) backoff.getDelay(ErrorCode.CLIENT_ERROR);
				new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_PATCH_MODULE, delay_client, null);

				break;

			case SERVER_ERROR:
				int delay_server = (int) backoff.getDelay(ErrorCode.SERVER_ERROR);
				new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_PATCH_MODULE, delay_server, null);

				break;

			case NULL_RESPONSE:
				int delay_null = (int) backoff.getDelay(ErrorCode.NULL_RESPONSE);
				new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_PATCH_MODULE, delay_null, null);

				break;

			default:
				try {
					Logger.error("MODULE UPDATE", "Unexpected response category; code: " + response.status.code + "; update: " + (new Gson().toJson(patch)));
				} catch (Exception e) {
					// ignore. needed for logging
				}

				int delay_default = (int) backoff.getDelay(ErrorCode.NULL_RESPONSE);
				new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_PATCH_MODULE, delay_default, null);
		}
	}

	private boolean applyResponseModel(ApiClient.ApiResponse<ApiClient.ModuleModel> response, MessageKeys key) {
		// A success with no body is treated like a NULL_RESPONSE: a retry is scheduled under the
		// caller's timer key and false is returned.
		if (response.body == null) {
			Logger.error("MODULE UPDATE", "Null resource in body with status code; " + response.status.code);
			long delay = backoff.getDelay(ErrorCode.NULL_RESPONSE);
			new TimerScheduler(weldaTorService).send(key, (int) delay, null);
		} else {
			try {
				Logger.debug("MODULE UPDATE", "response:" + new Gson().toJson(response.body));
			} catch (Exception e) {
				// ignore. needed for logging
			}

			// The backoffs reset only on a success with a body, so delays keep growing across
			// consecutive failures of both GET and PATCH.
			backoff.resetBackoffs();

			rememberCurrentOnServer(response.body);
			// Cleared after the reply is stored, so the next send is again a diff against this
			// reply.
			updateFailedFlag.set(false);

			if (moduleChangedFlag.get()) {
				// Cleared before the replay, so a request arriving during that send can raise the
				// flag again.
				moduleChangedFlag.set(false);
				updateModuleOnServer();
			}

			return true;
		}

		return false;
	}

	private boolean downloadCurrentFromServer() {
		Logger.debug("MODULE UPDATE", "downloadCurrentFromServer()");

		// While offline, the listener runs downloadAndCompare once connectivity returns. Returning
		// false makes downloadAndCompare skip the comparison for now.
		if (!apiClient.connectivityMonitor.isConnected()) {
			Logger.debug("MODULE UPDATE", "No network connection. setting listener");
			apiClient.connectivityMonitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
				@Override
				public void onConnected() {
					apiClient.connectivityMonitor.removeListener(this);
					downloadAndCompare();
				}

				@Override
				public void onDisconnected() {
				}
			}, weldaTorService.getLooper());
			return false;
		} else {
			Logger.info("MODULE UPDATE-API", "GET Module");
			ApiClient.ApiResponse<ApiClient.ModuleModel> response = apiClient.performRequest(((ApiClient.IOperationsApi) apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS)).getModule(apiClient.moduleId));
			return handleGetModuleResponse(response);
		}
	}

	private boolean handleGetModuleResponse(ApiClient.ApiResponse<ApiClient.ModuleModel> response) {
		// Mirrors handleUpdateResponse but uses the ELAPSED_TIMER_GET_MODULE key and reports
		// whether remoteModel was set. It returns true only for SUCCESS with a non-null body.
		switch (response.status.statusCode) {
			case SUCCESS:
				return applyResponseModel(response, MessageKeys.ELAPSED_TIMER_GET_MODULE);
			case CLIENT_ERROR:
				Logger.error("MODULE UPDATE", "Client error while updating module. code: " + response.status.code);
				int delay_client = (int) backoff.getDelay(ErrorCode.CLIENT_ERROR);
				new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_GET_MODULE, delay_client, null);
				return false;

			case SERVER_ERROR:
				int delay_server = (int) backoff.getDelay(ErrorCode.SERVER_ERROR);
				new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_GET_MODULE, delay_server, null);
				return false;

			case NULL_RESPONSE:
				int delay_null = (int) backoff.getDelay(ErrorCode.NULL_RESPONSE);
				new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_GET_MODULE, delay_null, null);
				return false;

			default:
				Logger.error("MODULE UPDATE", "Unexpected response category; code: " + response.status.code);
				int delay_default = (int) backoff.getDelay(ErrorCode.NULL_RESPONSE);
				new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_GET_MODULE, delay_default, null);
				return false;
		}
	}
}
