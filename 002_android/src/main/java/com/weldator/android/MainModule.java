/*
 * Runs the SDK's startup and registration. It builds a ModuleModel describing the device and app,
 * checks the mobile key's client app with the server, and registers the module. It then stores the
 * returned client credentials and module JSON in PreferenceStore and finally starts the feature
 * managers with an authenticated ApiClient. The main paths are start() → register() →
 * ModuleRegistrar.register → storeCredentialsAndModule → storeModuleInfoAndContinue →
 * onModuleRegistered → startMainModules, and, when the key is not yet valid, checkClientApp →
 * fetchClientApp → storeMobileKeyStatus → checkMobileKey. The fields module, apiClient, state and
 * registrationInProgress are shared across these steps. Storage failures are retried every 3000 ms
 * on the service handler, while network failures are rescheduled through TimerScheduler messages
 * using backoff delays.
 */
package com.weldator.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weldator.android.ApiClient.ApiEndpoint;
import com.weldator.android.ApiClient.ApiResponse;
import com.weldator.android.ApiClient.ClientAppModel;
import com.weldator.android.ApiClient.ClientCredentialsModel;
import com.weldator.android.ApiClient.ConsentsModel;
import com.weldator.android.ApiClient.IOperationsApi;
import com.weldator.android.ApiClient.ModuleModel;
import com.weldator.android.ApiClient.ModuleModel.ConfigurationModel;
import com.weldator.android.ApiClient.ModuleModel.DeviceModel;
import com.weldator.android.ApiClient.ModuleModel.DeviceModel.OsModel;
import com.weldator.android.ApiClient.ModuleModel.GeoLocationStatusModel;
import com.weldator.android.ApiClient.ModuleModel.HostApppModel;
import com.weldator.android.ApiClient.ModuleModel.SdkModel;
import com.weldator.android.ApiClient.RegistrationResponseModel;
import com.weldator.android.ConnectivityMonitor.ConnectivityListener;
import com.weldator.android.MobileKeyManager.MobileKeyStatus;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Locale;

class MainModule {
    /**
     * Supplies the delay for rescheduling START_MAIN_MODULE when the authenticated client cannot
     * be built (initApi) or a registered request is rejected (UnauthorizedRegisteredRunnable); one
     * shared instance serves every such reschedule.
     */
    final ExponentialBackoff retryPolicy = new ExponentialBackoff(1L, 86400000L, 4.0F);
    final WeldaTorService service;
    final TrackingManager activityStore;
    final ManagerPositionUpload positionUpload;
    final ManagerMotionActivity motionActivity;
    final MotionActivityUploader motionActivityUploader;
    final ManagerCustomEndpoint customEndpoint;
    final GeoFenceManager stopManager;
    final ManagerGroups groups;
    final ConfigUpdater moduleStore;
    final PositionUpdatesCallbackManager geofenceSync;
    final MobileKeyManager mobileKeyStore;
    final LOIManager<LOIArea.LOICircularArea, LOIArea.LOICircularArea> loiManager;
    final TagManager tagManager;
    final AttributeManager attributeManager;
    final TriggerManager triggerManager;
    /**
     * Handles the pre-registration phase with a client keyed by the mobile key; register() also
     * uses its api's connectivity monitor to wait for a network.
     */
    final ModuleRegistrar unregisteredModule;
    /**
     * Starts as STOPPED; start() sets STARTED_NOT_REGISTERED and startMainModules sets
     * STARTED_REGISTERED, so stop() tears managers down only once after either.
     */
    private ModuleState state = ModuleState.STOPPED;
    private WeldaTor.IDeviceIdListener deviceIdListener;
    /**
     * Set by register() and cleared by onModuleRegistered or onModuleNotRegistered; checkMobileKey
     * and registerForNewClientApp return early while it is set, so two registrations never overlap
     * from those paths.
     */
    private boolean registrationInProgress;
    /**
     * Authenticated with the stored client credentials rather than the mobile key; it stays null
     * until createApiClient succeeds.
     */
    ApiClient apiClient;
    /**
     * In-memory module; reassigned by loadOrCreateModule in the constructor, start(),
     * onModuleRegistered and resetModule.
     */
    ModuleModel module;

    /**
     * Order matters. ModuleRegistrar reads mobileKeyStore and service in its constructor, and
     * ConfigUpdater needs the loaded module. Sub-managers are not started here. Only the API
     * client is built, and only when the device is already registered for a valid client app.
     */
    MainModule(WeldaTorService service) {
        this.service = service;
        this.activityStore = new TrackingManager(service);
        this.positionUpload = new ManagerPositionUpload(service);
        this.motionActivity = new ManagerMotionActivity(service);
        this.motionActivityUploader = new MotionActivityUploader(service);
        this.customEndpoint = new ManagerCustomEndpoint(service);
        this.groups = new ManagerGroups(service);
        this.geofenceSync = new PositionUpdatesCallbackManager(service);
        this.stopManager = new GeoFenceManager(service);
        this.loiManager = new LOIManager<>(LOIArea.LOICircularArea.class, LOIArea.LOICircularArea.class);
        this.triggerManager = new TriggerManager(service);
        this.tagManager = new TagManager(service);
        this.attributeManager = new AttributeManager(service);
        this.mobileKeyStore = new MobileKeyManager(service.getContext());
        this.unregisteredModule = new ModuleRegistrar(this);
        module = loadOrCreateModule();
        moduleStore = new ConfigUpdater(service, module);
        if (isReadyToStart()) {
            initApi();
        }
    }

    /**
     * Returns "" for null or empty input and returns the string unchanged when its first character
     * is already uppercase; otherwise only the first character is uppercased, e.g. "acme" becomes
     * "Acme".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Builds the authenticated client from the credentials that registration wrote under
     * "com.weldator.me-client". It returns false without touching apiClient when those credentials
     * are missing, unparsable, or lack an id or secret.
     */
    private boolean createApiClient() {
        PositionTask task = new PositionTask(service);
        ClientCredentialsModel credential = task.loadClientCredentials();
        if (credential == null) {
            Logger.error("MAIN", "null clientCredential.");
            return false;
        } else if (credential.id == null) {
            Logger.error("MAIN", "null clientId.");
            return false;
        } else if (credential.secret == null) {
            Logger.error("MAIN", "null clientSecret.");
            return false;
        }
        // The auth listener gets this module and the credentials so an authorization failure can
        // stop and reset this module, as UnauthorizedRegisteredRunnable does through owner.main
        // and owner.credentials.
        apiClient = new ApiClient(service.getContext(), credential, new ClientAuthListener(this, credential));
        // Copies the current module id so requests made by this client carry it.
        if (module != null) apiClient.moduleId = module.getId();
        return true;
    }

    /**
     * Reads the module JSON saved by storeModule or the registrar; a null stored string makes Gson
     * return null, and any parse exception is also turned into null.
     */
    @Nullable
    private ModuleModel loadStoredModule() {
        ModuleModel module;
        try {
            String storedMe = PreferenceStore.getString("com.weldator.me-module");
            String message = storedMe == null ? "Stored Me NOT found" :
                    "Found stored Me: " + storedMe;
            Logger.debug("MAIN", message);
            module = new Gson().fromJson(PreferenceStore.getString("com.weldator.me-module"), ModuleModel.class);
        } catch (Exception e) {
            module = null;
        }
        return module;
    }

    /**
     * With nothing stored, returns a freshly collected, unregistered module. Otherwise it patches
     * the stored object in place with a new snapshot from collectModuleInfo and returns that
     * stored object, so locally collected device and app data is refreshed on every load.
     */
    private ModuleModel loadOrCreateModule() {
        ModuleModel me = loadStoredModule();
        if (me == null) {
            Logger.debug("MAIN", "Creating me");
            me = collectModuleInfo();
        } else {
            Logger.debug("MAIN", "Found me");
            ObjectPatcher patcher = new ObjectPatcher();
            ModuleModel newModule = collectModuleInfo();
            patcher.patchFields(newModule, me, ModuleModel.class);
            Logger.debug("MAIN", "Me after patch: " + new Gson().toJson(me));
        }
        return me;
    }

    /**
     * Snapshot of device, host app, location status, configuration, SDK info and identifiers
     * gathered by PositionTask; nothing here sets a module id.
     */
    private ModuleModel collectModuleInfo() {
        ModuleModel info = new ModuleModel();
        Logger.debug("MAIN", "checkInfo()");
        PositionTask task = new PositionTask(service);
        info.device = task.getDeviceInfo();
        info.hostApp = task.getHostAppInfo();
        info.geoLocationStatus = task.getGeoLocationStatus();
        info.configuration = task.getConfigurationInfo();
        info.sdk = task.getSdkInfo();
        info.sdkGeneratedId = task.getDeviceId();
        info.customId = task.getCustomId();
        info.country = task.getCountryCode();
        return info;
    }

    /**
     * The state is set first so that a later stop() tears down what follows. moduleStore,
     * positionUpload and groups receive apiClient, which initApi must have built.
     */
    private void startMainModules() {
        // Marks the module as started and registered before any manager starts.
        state = ModuleState.STARTED_REGISTERED;
        this.moduleStore.init(apiClient);
        this.activityStore.start();
        this.positionUpload.start(apiClient);
        if (service.isOptedOut()) {
            this.motionActivity.start();
            this.motionActivityUploader.start();
        }
        this.customEndpoint.start();
        this.groups.start(apiClient);
        this.geofenceSync.start();
        this.stopManager.start();
        this.loiManager.start(service.getContext());
        this.tagManager.start(service.getContext());
        this.attributeManager.start();
        this.triggerManager.start(service.getContext());
        // A new AdvertisingIdManager is created on each start, and its sync runs last.
        new AdvertisingIdManager(service).syncAdvertisingId();
    }

    private boolean isModuleRegistered() {
        // False whenever no module has been loaded yet.
        return module != null && module.isRegistered();
    }

    /**
     * Called after the INVALID status has been stored, either from storeMobileKeyStatus or from
     * UnauthorizedUnregisteredRunnable; it stops the whole service, not just the managers.
     */
    final void onInvalidMobileKey() {
        Logger.error("MAIN", "Invalid mobile key. Value: " + mobileKeyStore.getMobileKey() + "; status: " + mobileKeyStore.getStatus());
        Log.e("WeldaTor", "The Mobile Key you provided is invalid");
        service.stop();
    }

    /**
     * Continues after the client app has been verified and stored as VALID_CLIENT_APP. It chooses
     * among three paths: not registered (register unless already in progress), registered for the
     * same client app (build the client, then start), or registered for a different one (wipe and
     * re-register).
     */
    private void checkMobileKey() {
        if (!mobileKeyStore.isValidClientApp()) {
            Logger.error("MAIN", "Mobile key status is not valid, status: " + mobileKeyStore.getStatus());
            return;
        }
        if (mobileKeyStore.getClientApp() == null) {
            Logger.error("MAIN", "Null Client app when mobile key status is valid");
            return;
        }
        if (!isModuleRegistered()) {
            Logger.info("MAIN", "Not registered yet. Registering");
            if (registrationInProgress) {
                Logger.error("MAIN", "Registration already in progress");
                return;
            }
            register();
        } else {
            // Matches the client app id stored in the module's host app against the id of the
            // client app just verified for the mobile key.
            if (module.hostApp.getClientAppId().equals(mobileKeyStore.getClientApp().getId())) {
                Logger.info("MAIN", "Already registered for the same Client App. Starting");
                if (initApi()) {
                    startMainModules();
                }
            } else {
                Logger.info("MAIN", "Already registered but for a different Client App. Registering");
                registerForNewClientApp();
            }
        }
    }

    /**
     * On failure it stops the managers, deletes the stored module and credentials, and schedules
     * START_MAIN_MODULE after the next retryPolicy delay. It returns false so the caller does not
     * start managers without a client.
     */
    private boolean initApi() {
        if (!createApiClient()) {
            Logger.error("MAIN", "Error while initializing the API.");
            stop();
            resetModule();
            new TimerScheduler(service).send(MessageKeys.START_MAIN_MODULE, (int) retryPolicy.nextDelay(), null);
            return false;
        }
        return true;
    }

    /**
     * Runs once both credentials and module are persisted. It reloads the module from storage so
     * the in-memory copy holds the server's response before the client is built.
     */
    private void onModuleRegistered() {
        Logger.info("MAIN", "onModuleRegistered()");
        // Locked on the same monitor as resetModule's block, so swapping the module and pushing it
        // to ConfigUpdater cannot interleave with a reset.
        synchronized (MainModule.this) {
            module = loadOrCreateModule();
            if (!initApi()) {
                // The flag is cleared here because initApi has already scheduled a fresh
                // START_MAIN_MODULE.
                registrationInProgress = false;
                return;
            }
            moduleStore.setLocalModel(module);
        }
        if (module.isRegistered()) {
            startMainModules();
            notifyDeviceId();
            registrationInProgress = false;
        } else {
            stop();
            start();
        }
    }

    /**
     * Clears the flag so a later checkMobileKey can register again; the registrar has already
     * scheduled ELAPSED_TIMER_REGISTRATION before calling this.
     */
    private void onModuleNotRegistered(Integer code) {
        Logger.warning("MAIN", "Module not registered. Code:" + code);
        registrationInProgress = false;
    }

    private void registerForNewClientApp() {
        if (registrationInProgress) {
            Logger.error("MAIN", "Registration already in progress");
            return;
        }
        // Wiping the stored module and credentials first means register() sends a freshly
        // collected module instead of the one tied to the previous client app.
        resetModule();
        register();
    }

    /**
     * Deletes both stored entries and rebuilds a fresh unregistered module, then pushes it to
     * ConfigUpdater. Because the credentials are gone, createApiClient fails until the next
     * registration stores new ones.
     */
    final void resetModule() {
        PreferenceStore.remove("com.weldator.me-module");
        PreferenceStore.remove("com.weldator.me-client");
        synchronized (this) {
            module = loadOrCreateModule();
            moduleStore.setLocalModel(module);
        }
    }

    /**
     * Does nothing without a module, and only logs when no listener has been set.
     */
    private void notifyDeviceId() {
        if (module == null)
            return;
        Logger.info("MAIN", "new Device ID set: " + module.getId());
        if (deviceIdListener == null) {
            Logger.info("MAIN", "No callback Receiver set");
        } else {
            deviceIdListener.onDeviceIdAvailable(module.getId());
        }
    }

    /**
     * Saves the current module as JSON under the key loadStoredModule reads. Serialization or
     * storage errors return false instead of throwing.
     */
    boolean storeModule() {
        try {
            Gson json = new Gson();
            String me = json.toJson(module);
            return PreferenceStore.putString("com.weldator.me-module", me);
        } catch (Exception e) {
            Logger.error("MAIN", "Error storing info updated, cause: " + e.getClass().getName());
            return false;
        }
    }

    // Load module if present.
    // If the mobile key has a valid client app, start the sdk when the module is registered, else register it.
    // Otherwise check the mobile key with the server.
    void start() {
        // The module is reloaded on every start so anything stored since construction or the last
        // reset is used.
        module = loadOrCreateModule();
        // Set before branching so stop() will act even if only registration or the client app
        // check was started.
        state = ModuleState.STARTED_NOT_REGISTERED;
        Logger.info("MAIN", "start()");
        if (mobileKeyStore.isValidClientApp()) {
            if (isModuleRegistered()) {
                Logger.info("MAIN", "Device already registered. Starting");
                startMainModules();
            } else {
                Logger.info("MAIN", "Device not yet registered. registering");
                register();
            }
        } else unregisteredModule.checkClientApp();
    }

    /**
     * The state guard makes repeated calls no-ops; only the managers listed here are stopped, and
     * state returns to STOPPED.
     */
    void stop() {
        if (state != ModuleState.STOPPED) {
            Logger.debug("MAIN", "Stopping main module");
            activityStore.stop();
            motionActivity.stop();
            motionActivityUploader.stop();
            customEndpoint.stop();
            positionUpload.stop();
            loiManager.stop(service.getContext());
            triggerManager.stop(service.getContext());
            tagManager.stopEngines(service.getContext());
            attributeManager.stop();
            state = ModuleState.STOPPED;
        }
    }

    boolean isReadyToStart() {
        // The same condition the constructor uses to decide whether to build the client.
        return mobileKeyStore.isValidClientApp() && isModuleRegistered();
    }

    /**
     * The flag is set before the connectivity check, so guarded paths stay blocked while waiting
     * for a network. The listener removes itself on the first connection, runs on the service
     * looper, and calls register() again, which checks connectivity anew.
     */
    void register() {
        Logger.debug("MAIN", "register()");
        registrationInProgress = true;
        if (!unregisteredModule.api.connectivityMonitor.isConnected()) {
            Logger.debug("MAIN", "No network connection. setting listener");
            unregisteredModule.api.connectivityMonitor.addListener(new ConnectivityListener() {
                @Override
                public void onConnected() {
                    unregisteredModule.api.connectivityMonitor.removeListener(this);
                    register();
                }

                @Override
                public void onDisconnected() {
                }
            }, service.getLooper());
            return;
        }
        // Posts the current in-memory module, so any reset must happen before this call.
        unregisteredModule.register(module);
    }

    /**
     * Stores the callback and, if the module is already registered for a valid client app,
     * delivers the id at once; otherwise notifyDeviceId delivers it after registration.
     */
    void setDeviceIdListener(WeldaTor.IDeviceIdListener callback) {
        this.deviceIdListener = callback;
        if (isReadyToStart()) {
            callback.onDeviceIdAvailable(module.getId());
        }
    }

    private enum ModuleState {STARTED_REGISTERED, STARTED_NOT_REGISTERED, STOPPED}

    /**
     * Gathers the device, app, location, configuration and identifier data that collectModuleInfo
     * puts into a ModuleModel, and provides static factories for ModuleModels with only one
     * section filled.
     */
    static class PositionTask {
        private final WeldaTorService service;

        PositionTask(WeldaTorService service) {
            this.service = service;
        }

        /**
         * Joins the capitalized manufacturer and the raw model with a space; for example,
         * manufacturer "acme" and model "X1" give "Acme X1".
         */
        static String getDeviceModelName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            return capitalize(manufacturer) + " " + model;
        }

        @Nullable
        private ClientCredentialsModel loadClientCredentials() {
            ClientCredentialsModel clientCredential = null;
            try {
                Gson json = new Gson();
                clientCredential = json.fromJson(PreferenceStore.getString("com.weldator.me-client"),
                        ClientCredentialsModel.class);

            } catch (Exception e) {
                /*ignored*/
            }
            return clientCredential;
        }

        private SdkModel getSdkInfo() {
            SdkModel out = new SdkModel();
            out.versionCode = BuildConfig.VERSION_CODE;
            out.versionName = "3.1.3-1-beta";
            return out;
        }

        @SuppressLint("HardwareIds")
        private DeviceModel getDeviceInfo() {
            Logger.debug("MAIN", "getDeviceInfo()");
            DeviceModel deviceModel = new DeviceModel();
            deviceModel.model = getDeviceModelName();
            // Reports emulated only when Build.BRAND equals "generic", ignoring case.
            deviceModel.emulated = Build.BRAND.equalsIgnoreCase("generic");
            deviceModel.os = getOsInfo();
            return deviceModel;
        }

        @Nullable
        private String getCustomId() {
            return PreferenceStore.getString("com.weldator.custom_id.v1");
        }

        private String getDeviceId() {
            return service.getUuid();
        }

        private OsModel getOsInfo() {
            Logger.debug("MAIN", "getOsInfo()");
            OsModel out = new OsModel();
            out.versionCode = Build.VERSION.SDK_INT;
            out.versionName = Build.VERSION.RELEASE;
            return out;
        }

        private ConfigurationModel getConfigurationInfo() {
            Logger.debug("MAIN", "getConfigInfo()");
            ConfigurationModel out = new ConfigurationModel();
            // Combines the stored push token, motion activity and tracking settings, label and
            // consent map into one configuration snapshot.
            out.push = new PushTokenStore().loadPushToken();
            out.motionActivity = ManagerMotionActivity.settings.buildMotionActivityModel();
            out.motionActivity.requested = service.isOptedOut();
            out.label = LabelManager.getLabel();
            out.tracking = TrackingManager.TrackingSettings.buildTrackingModel();
            // Overrides the built tracking model's active flag with the service's current SDK
            // state.
            out.tracking.active = service.isSdkActive();
            ConsentMap consentMap = service.loadConsentMap();
            out.tracking.consentMap = ConsentsModel.fromConsentsMap(consentMap);
            return out;
        }

        GeoLocationStatusModel getGeoLocationStatus() {
            Logger.debug("MAIN", "getGeoStausInfo()");
            GeoLocationStatusModel locationStatusModel = new GeoLocationStatusModel();
            locationStatusModel.enabled = LocationUtils.isLocationAvailable(service.getContext()
                    .getApplicationContext());
            locationStatusModel.gpsAvailable = LocationUtils.isGpsAvailable(service.getContext()
                    .getApplicationContext());
            locationStatusModel.wifiAvailable = LocationUtils.isNetworkAvailable(service.getContext()
                    .getApplicationContext());
            locationStatusModel.permission = getPermissionInfo();
            // Encoded as 0 when fine location permission is held and 1 otherwise.
            locationStatusModel.accuracyPermission = LocationUtils.hasFineLocationPermission(
                    service.getContext().getApplicationContext()) ? 0 : 1;
            return locationStatusModel;
        }

        GeoLocationStatusModel.PermissionModel getPermissionInfo() {
            GeoLocationStatusModel.PermissionModel location = new GeoLocationStatusModel.PermissionModel();
            location.inUse = LocationUtils.hasLocationPermission(service.getContext());
            // Counted as always only when both the foreground and background location permissions
            // are granted.
            location.always = LocationUtils.hasLocationPermission(service.getContext()) && LocationUtils.hasBackgroundLocationPermission(service.getContext());
            location.changeWifiState = PermissionUtils.hasChangeWifiStatePermission(service.getContext());
            return location;
        }

        private HostApppModel getHostAppInfo() {
            Logger.debug("MAIN", "getHostAppInfo()");
            HostApppModel hostApp = new HostApppModel();
            hostApp.versionName = PermissionUtils.getVersionName(service.getContext());
            hostApp.versionCode = PermissionUtils.getVersionCode(service.getContext());
            return hostApp;
        }

        /**
         * Tries the SIM country, then the network country, then the first configured locale,
         * accepting only two-character values and returning them uppercased. For example, an empty
         * SIM value with network "it" gives "IT"; if all three fail it returns "UNKNOWN".
         */
        private String getCountryCode() {
            Context context = service.getContext();

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a telephony service, the SIM and network checks are skipped and only the
            // locale is used.
            if (tm != null) {
                String countryCodeValue = tm.getSimCountryIso();
                if (isValidCountryCode(countryCodeValue)) {
                    return countryCodeValue.toUpperCase(Locale.ENGLISH);
                }

                countryCodeValue = tm.getNetworkCountryIso();
                if (isValidCountryCode(countryCodeValue)) {
                    return countryCodeValue.toUpperCase(Locale.ENGLISH);
                }
            }

            String currentLocale;
            // From API level 24 onward the first entry of the locale list is used; older versions
            // read the single configuration locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentLocale = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                currentLocale = context.getResources().getConfiguration().locale.getCountry();
            }

            if (isValidCountryCode(currentLocale)) {
                return currentLocale.toUpperCase(Locale.ENGLISH);
            }
            return "UNKNOWN";
        }

        private boolean isValidCountryCode(String countryCode) {
            // Only the length is checked, so any non-null two-character string is accepted.
            return countryCode != null && countryCode.length() == 2;
        }

        /**
         * Builds a module in which only the location status is set; every other section stays at
         * its default.
         */
        static ApiClient.ModuleModel fromGeoLocationStatus(ApiClient.ModuleModel.GeoLocationStatusModel value) {
            ApiClient.ModuleModel out = new ApiClient.ModuleModel();
            out.geoLocationStatus = value;
            return out;
        }

        /**
         * Wraps the tracking model in a new configuration, leaving every other section at its
         * default.
         */
        static ApiClient.ModuleModel fromTrackingModel(ApiClient.ModuleModel.ConfigurationModel.TrackingModel value) {
            ApiClient.ModuleModel out = new ApiClient.ModuleModel();
            out.configuration = new ApiClient.ModuleModel.ConfigurationModel();
            out.configuration.tracking = value;
            return out;
        }

        /**
         * Builds a module whose location status contains only the permission section.
         */
        static ApiClient.ModuleModel fromPermissionModel(ApiClient.ModuleModel.GeoLocationStatusModel.PermissionModel value) {
            ApiClient.ModuleModel out = new ApiClient.ModuleModel();
            out.geoLocationStatus = new ApiClient.ModuleModel.GeoLocationStatusModel();
            out.geoLocationStatus.permission = value;
            return out;
        }

        /**
         * A module containing just an empty device section.
         */
        static ApiClient.ModuleModel emptyModule() {
            ApiClient.ModuleModel out = new ApiClient.ModuleModel();
            out.device = new ApiClient.ModuleModel.DeviceModel();
            return out;
        }
    }

    /**
     * Runs the pre-registration steps with a client authenticated by the mobile key: fetching the
     * client app, verifying it locally, storing the key status, and posting the module. A single
     * BackoffManager is shared by the fetch and register retries and is reset after any successful
     * response that has a body.
     */
    static class ModuleRegistrar {
        final MainModule main;
        private final BackoffManager backoff;
        private final ApiClient api;

        private ModuleRegistrar(MainModule main) {
            this.main = main;
            backoff = new BackoffManager();
            // The ApiListener links this client's authorization failures back here;
            // UnauthorizedUnregisteredRunnable uses owner.registrar to mark the key invalid.
            api = new ApiClient(main.service.getContext(), main.mobileKeyStore.getMobileKey(), new ApiListener(this));
        }

        /**
         * Refreshes the OPERATIONS endpoint and then posts the module in the background. The
         * result is handled in onPostExecute through onResponse, and a failure while logging the
         * body is ignored so it cannot block the request.
         */
        private void register(final ModuleModel me) {
            api.refreshApi(ApiEndpoint.OPERATIONS);
            try {
                String bodyDaLoggare = new Gson().toJson(me);
                Logger.info("UNREGISTERED_MODULE-API", "REGISTERING Module: " + bodyDaLoggare);
            } catch (Exception ignored) {
            }
            new ContextTask<ApiResponse<RegistrationResponseModel>>(main.service.getContext()) {
                @Override
                protected ApiResponse<RegistrationResponseModel> doInBackground() {
                    IOperationsApi api1 = api.getApi(ApiEndpoint.OPERATIONS);
                    return api.performRequest(api1.postModule(me));
                }

                // Schedules ELAPSED_TIMER_REGISTRATION after the backoff delay for the error type,
                // then lets main clear its in-progress flag.
                private void onRegistrationError(ApiResponse<RegistrationResponseModel> response, ErrorCode errorType) {
                    Logger.warning("UNREGISTERED_MODULE", "HTTP error: " + response.status.code + "; message: " + response.errorBody);
                    int delay = (int) backoff.getDelay(errorType);
                    TimerScheduler timerScheduler = new TimerScheduler(main.service);
                    timerScheduler.send(MessageKeys.ELAPSED_TIMER_REGISTRATION, delay, null);
                    main.onModuleNotRegistered(response.status.code);
                }

                // A success with no body is retried with the NULL_RESPONSE backoff. Otherwise the
                // backoffs are reset and the returned credentials and module are persisted, which
                // continues to onModuleRegistered.
                private void onRegistered(ApiResponse<RegistrationResponseModel> response) {
                    if (response.body == null) {
                        Logger.error("UNREGISTERED_MODULE", "No Body in Server response with code: " + response.status.code);
                        int delay = (int) backoff.getDelay(ErrorCode.NULL_RESPONSE);
                        TimerScheduler timerScheduler = new TimerScheduler(main.service);
                        timerScheduler.send(MessageKeys.ELAPSED_TIMER_REGISTRATION, delay, null);
                        return;
                    }
                    backoff.resetBackoffs();
                    Logger.debug("UNREGISTERED_MODULE", "module registered");
                    storeCredentialsAndModule(response.body.client, response.body.module);
                }

                protected void onResponse(ApiResponse<RegistrationResponseModel> response) {
                    Logger.debug("UNREGISTERED_MODULE", "Http Response Status Category:" + response.status.statusCode.name());
                    switch (response.status.statusCode) {
                        case SUCCESS:
                            onRegistered(response);
                            return;
                        case CLIENT_ERROR:
                            onRegistrationError(response, ErrorCode.CLIENT_ERROR);
                            return;
                        case SERVER_ERROR:
                            onRegistrationError(response, ErrorCode.SERVER_ERROR);
                            return;
                        case NULL_RESPONSE:
                            onRegistrationError(response, ErrorCode.NULL_RESPONSE);
                            return;
                        // Any other status category is handled like a null response.
                        default:
                            Logger.error("UNREGISTERED_MODULE", "Unexpected Response Status; " + response.status.statusCode.name() + "; code; " + response.status.code);
                            onRegistrationError(response, ErrorCode.NULL_RESPONSE);
                            break;
                    }
                }

                @Override
                protected void onPostExecute(ApiResponse<RegistrationResponseModel> o) {
                    onResponse(o);
                }

            }.execute();
        }

        /**
         * VALID_CLIENT_APP needs no server call. Any status other than INVALID, NOT_DETERMINED or
         * VALID_CLIENT_APP throws.
         */
        private void checkClientApp() {
            Logger.info("UNREGISTERED_MODULE", "checkClientApp()");
            MobileKeyStatus currentStatus = main.mobileKeyStore.getStatus();
            Logger.debug("UNREGISTERED_MODULE", "MobileKey status: " + currentStatus);
            switch (currentStatus) {
                case INVALID:
                    Log.e("WeldaTor", "The Mobile Key you provided is invalid");
                    // an invalid key is still checked again with the server
                case NOT_DETERMINED:
                    fetchClientApp();
                    break;
                case VALID_CLIENT_APP:
                    break;
                default:
                    throw new RuntimeException("Mobile key not provided while checking client app");
            }
        }

        /**
         * The client app must be configured for this app's package name and one of its signing
         * fingerprints; a mismatch makes the key invalid.
         */
        private boolean verifyClientApp(ClientAppModel clientApp) {
            Logger.info("UNREGISTERED_MODULE", "Checking clientApp identity");
            if (!clientApp.getPackageName().equals(main.service.getContext().getPackageName())) {
                Logger.error("UNREGISTERED_MODULE", "Different package name; in Project: " + clientApp.getPackageName() + "; local: " + main.service.getContext().getPackageName());
                Log.e("WeldaTor", "The package name of this app is different than the one configured on WeldaTor Project.");
                return false;
            }
            String[] fingerprints = PackageInfoUtils.getSignatureHashes(main.service.getContext());
            if (!Arrays.asList(fingerprints).contains(clientApp.getFingerprint())) {
                Logger.error("UNREGISTERED_MODULE", "Different fingerprint; in Project: " + clientApp.getFingerprint() + "; local: " + Arrays.toString(fingerprints));
                Log.e("WeldaTor", "The fingerprint of this app is different than the one configured on WeldaTor Project.");
                return false;
            }
            Logger.info("UNREGISTERED_MODULE", "identity verified");
            return true;
        }

        /**
         * Waits for connectivity the same way register() does, with a self-removing listener that
         * calls this method again. It then GETs the client app in the background and handles the
         * result on the main thread.
         */
        void fetchClientApp() {
            Logger.info("UNREGISTERED_MODULE", "getClientAppFromServer()");
            if (!api.connectivityMonitor.isConnected()) {
                Logger.debug("UNREGISTERED_MODULE", "No network. Setting listener");
                api.connectivityMonitor.addListener(new ConnectivityListener() {
                    @Override
                    public void onDisconnected() {
                    }

                    @Override
                    public void onConnected() {
                        api.connectivityMonitor.removeListener(this);
                        fetchClientApp();
                    }
                }, main.service.getLooper());
                return;
            }
            Logger.info("UNREGISTERED_MODULE-API", "GET Client App");
            new ContextTask<ApiResponse<ClientAppModel>>(main.service.getContext()) {
                @Override
                protected ApiResponse<ClientAppModel> doInBackground() {
                    IOperationsApi api1 = api.getApi(ApiEndpoint.OPERATIONS);
                    return api.performRequest(api1.getClientApp());
                }

                private void onClientAppError(ApiResponse<ClientAppModel> response) {
                    Logger.error("UNREGISTERED_MODULE", "HTTP error: " + response.status.code + "; message: " + response.errorBody);
                    // A 403 marks the key INVALID at once, which stops the service through
                    // storeMobileKeyStatus; other client errors are retried with the CLIENT_ERROR
                    // backoff.
                    if (response.status.code == 403) {
                        storeMobileKeyStatus(MobileKeyStatus.INVALID, null);
                        return;
                    }
                    int delay = (int) backoff.getDelay(ErrorCode.CLIENT_ERROR);
                    TimerScheduler timerScheduler = new TimerScheduler(main.service);
                    timerScheduler.send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, delay, null);
                }

                private void onClientApp(ApiResponse<ClientAppModel> response) {
                    if (response.body == null) {
                        Logger.error("UNREGISTERED_MODULE", "No Body in Server response with code: " + response.status.code);
                        int delay = (int) backoff.getDelay(ErrorCode.NULL_RESPONSE);
                        TimerScheduler timerScheduler = new TimerScheduler(main.service);
                        timerScheduler.send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, delay, null);
                        return;
                    }
                    backoff.resetBackoffs();
                    // A verified client app is stored as VALID_CLIENT_APP and continues into
                    // checkMobileKey; a mismatch is stored as INVALID, which stops the service.
                    if (verifyClientApp(response.body)) {
                        storeMobileKeyStatus(MobileKeyStatus.VALID_CLIENT_APP, response.body);
                    } else {
                        storeMobileKeyStatus(MobileKeyStatus.INVALID, null);
                    }
                }

                protected void onResponse(@NonNull ApiResponse<ClientAppModel> response) {
                    switch (response.status.statusCode) {
                        case SUCCESS:
                            onClientApp(response);
                            return;
                        case CLIENT_ERROR:
                            Logger.error("UNREGISTERED_MODULE", "Unsuccessful response: " + response.status.code + "; message: " + response.errorBody);
                            onClientAppError(response);
                            return;
                        case SERVER_ERROR:
                            Logger.warning("UNREGISTERED_MODULE", "Unsuccessful response: " + response.status.code + "; message: " + response.errorBody);
                            int serverErrorDelay = (int) backoff.getDelay(ErrorCode.SERVER_ERROR);
                            TimerScheduler serverErrorScheduler = new TimerScheduler(main.service);
                            serverErrorScheduler.send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, serverErrorDelay, null);
                            return;
                        // A null response here is given the SERVER_ERROR backoff delay before the
                        // fetch is retried.
                        case NULL_RESPONSE:
                            Logger.warning("UNREGISTERED_MODULE", "Null response");
                            int timeout = (int) backoff.getDelay(ErrorCode.SERVER_ERROR);
                            TimerScheduler timerScheduler = new TimerScheduler(main.service);
                            timerScheduler.send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, timeout, null);
                            return;
                        default:
                            Logger.error("UNREGISTERED_MODULE", "Unexpected Response Status; " + response.status.statusCode.name() + "; code; " + response.status.code);
                            int timeoutDefault = (int) backoff.getDelay(ErrorCode.NULL_RESPONSE);
                            TimerScheduler timerSchedulerDefault = new TimerScheduler(main.service);
                            timerSchedulerDefault.send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, timeoutDefault, null);
                            return;
                    }
                }

                @Override
                protected void onPostExecute(@NonNull ApiResponse<ClientAppModel> o) {
                    onResponse(o);
                }
            }.execute();
        }

        /**
         * Retries persisting the status every 3000 ms on the service handler until updateStatus
         * succeeds, and acts on the status only after it is stored. Only INVALID and
         * VALID_CLIENT_APP lead anywhere.
         */
        private void storeMobileKeyStatus(final MobileKeyManager.MobileKeyStatus status, final ClientAppModel clientApp) {
            if (!main.mobileKeyStore.updateStatus(status, clientApp)) {
                Logger.error("UNREGISTERED_MODULE", "impossible to store mobileKeyStatus in Unregistered Module");
                main.service.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeMobileKeyStatus(status, clientApp);
                    }
                }, 3000);
            } else {
                switch (status) {
                    case INVALID:
                        main.onInvalidMobileKey();
                        break;
                    case VALID_CLIENT_APP:
                        main.checkMobileKey();
                        break;
                    default:
                        Logger.error("UNREGISTERED_MODULE", "Unexpected status for handleMobileKeyStatusStorage: " + status.name());
                        break;
                }
            }
        }

        /**
         * Credentials are written before the module, since onModuleRegistered needs both: initApi
         * reads the credentials and loadOrCreateModule reads the module. Each write is retried
         * separately every 3000 ms, so a stored credential is not written again when only the
         * module write fails.
         */
        private void storeCredentialsAndModule(final ClientCredentialsModel clientCredentials, final ModuleModel module) {
            if (!storeClientCredentials(clientCredentials)) {
                Logger.error("UNREGISTERED_MODULE", "impossible to store client credentials in Unregistered Module");
                main.service.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeCredentialsAndModule(clientCredentials, module);
                    }
                }, 3000);
            } else {
                storeModuleInfoAndContinue(module);
            }
        }

        private void storeModuleInfoAndContinue(final ModuleModel module) {
            if (!storeModuleInfo(module)) {
                Logger.error("UNREGISTERED_MODULE", "impossible to store Module info in Unregistered Module");
                main.service.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeModuleInfoAndContinue(module);
                    }
                }, 3000);
            } else {
                main.onModuleRegistered();
            }
        }

        /**
         * Returns false instead of throwing on serialization or storage errors so
         * storeCredentialsAndModule can retry.
         */
        private boolean storeClientCredentials(ClientCredentialsModel clientCredentials) {
            try {
                Gson json = new Gson();
                String credentialString = json.toJson(clientCredentials);
                return PreferenceStore.putString("com.weldator.me-client", credentialString);
            } catch (Exception e) {
                Logger.error("UNREGISTERED_MODULE", "Error occurred storing client credentials, cause: " + e.getClass().getName());
                return false;
            }
        }

        /**
         * Writes under the same key loadStoredModule reads, and returns false on failure so
         * storeModuleInfoAndContinue can retry.
         */
        private boolean storeModuleInfo(ModuleModel module) {
            try {
                Gson json = new Gson();
                String out = json.toJson(module);
                Logger.debug("UNREGISTERED_MODULE", "Storing module: " + module);
                return PreferenceStore.putString("com.weldator.me-module", out);
            } catch (Exception e) {
                Logger.error("UNREGISTERED_MODULE", "Error occurred storing module, cause: " + e.getClass().getName());
                return false;
            }
        }
    }
}
