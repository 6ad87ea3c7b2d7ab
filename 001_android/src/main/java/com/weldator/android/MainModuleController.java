/*
 * Manages the SDK main module from setup to shutdown: it loads or builds a module description,
 * checks the mobile key's client app, registers the module with the server, stores the returned
 * credentials and module, and then starts the tracking, upload and sync managers. start() goes
 * either to ModuleRegistrar.checkClientApp(), whose verified client app comes back through
 * evaluateStart(), or to register(), whose background task ends in onModuleRegistered() or
 * onModuleNotRegistered(). moduleModel, apiClient, state and registrationInProgress are shared by
 * these paths, and the module and credentials are kept as JSON under two preference keys. When a
 * step fails, the code either sends a TimerScheduler message after a backoff delay or posts the
 * same step again on the service handler.
 */
package com.weldator.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Locale;

/**
 * Owns one instance of each manager, all created in the constructor, and decides when they start
 * and stop. The nested ModuleInfoCollector gathers local facts, and the nested ModuleRegistrar
 * talks to the server before credentials exist.
 */
class MainModuleController {
    final WeldaTorService service;
    final MobileKeyManager mobileKeyManager;
    /**
     * Gets the current moduleModel through setLocalModel() each time the model is reloaded, and
     * gets apiClient through init() in startMainModule().
     */
    final ConfigUpdater moduleSession;
    final TriggerManager triggerManager;
    final LOIManager<LOIArea.LOICircularArea, LOIArea.LOICircularArea> loiManager;
    final GeoFenceManager eventManager;
    final PositionUpdatesCallbackManager syncManager;
    final TagManager tagManager;
    final AttributeManager attributeManager;
    final TrackingManager locationManager;
    final ManagerPositionUpload positionUpload;
    final ManagerMotionActivity motionActivityManager;
    final MotionActivityUploader motionActivityUploader;
    final ManagerCustomEndpoint customEndpointManager;
    final ManagerGroups groupsManager;
    /**
     * Gives the delay for START_MAIN_MODULE after the API client cannot be built or the
     * authenticated client reports unauthorized. nextDelay() is cast to int for TimerScheduler.
     */
    final ExponentialBackoff retryPolicy = new ExponentialBackoff(1L, 86400000L, 4.0F);
    final ModuleRegistrar registrar;
    /**
     * Authenticated client built from stored credentials by initApiClient(). It stays null until
     * that succeeds, and each successful initApi() replaces it.
     */
    ApiClient apiClient;
    /**
     * start(), startMainModule() and stop() write this field, and only stop() reads it.
     */
    private State state = State.STOPPED;
    /**
     * Set by register() and cleared when registration ends, fails, or gives up. It keeps
     * evaluateStart() and reRegister() from starting a second registration.
     */
    private boolean registrationInProgress;
    /**
     * Optional listener. notifyDeviceId() calls it after registration, and setDeviceIdListener()
     * calls it at once when the module is already ready.
     */
    private WeldaTor.IDeviceIdListener deviceIdListener;
    /**
     * Current module description. loadOrCreateModule() replaces it in the constructor, after
     * registration and on reset, and the last two swaps happen under this controller's lock.
     */
    ApiClient.ModuleModel moduleModel;

    /**
     * Builds every manager, then the module. If the mobile key is already valid and the module
     * registered, it also builds the API client, so a later start() that takes the registered path
     * finds apiClient set.
     */
    MainModuleController(WeldaTorService service) {
        this.service = service;
        this.locationManager = new TrackingManager(service);
        this.positionUpload = new ManagerPositionUpload(service);
        this.motionActivityManager = new ManagerMotionActivity(service);
        this.motionActivityUploader = new MotionActivityUploader(service);
        this.customEndpointManager = new ManagerCustomEndpoint(service);
        this.groupsManager = new ManagerGroups(service);
        this.syncManager = new PositionUpdatesCallbackManager(service);
        this.eventManager = new GeoFenceManager(service);
        this.loiManager = new LOIManager<>(LOIArea.LOICircularArea.class, LOIArea.LOICircularArea.class);
        this.triggerManager = new TriggerManager(service);
        this.tagManager = new TagManager(service);
        this.attributeManager = new AttributeManager(service);
        this.mobileKeyManager = new MobileKeyManager(service.getContext());
        // ModuleRegistrar's constructor reads service and mobileKeyManager from this controller,
        // so it must come after both fields are assigned.
        this.registrar = new ModuleRegistrar(this);
        // The module must exist before ConfigUpdater, which receives it.
        moduleModel = loadOrCreateModule();
        this.moduleSession = new ConfigUpdater(service, moduleModel);
        if (isReadyToStart()) {
            initApi();
        }
    }

    /**
     * Reads the credentials that ModuleRegistrar stored after registration. A missing object, id
     * or secret returns false, and initApi() then resets and schedules a retry. On success the new
     * client is tagged with the current module's id, so moduleModel must already be loaded.
     */
    private boolean initApiClient() {
        final ApiClient.ClientCredentialsModel credentials = new ModuleInfoCollector(service).loadClientCredentials();
        if (credentials == null) {
            Logger.error("MAIN", "null clientCredential.");
            return false;
        }
        if (credentials.id == null) {
            Logger.error("MAIN", "null clientId.");
            return false;
        }
        if (credentials.secret == null) {
            Logger.error("MAIN", "null clientSecret.");
            return false;
        }
        // When the authenticated client reports unauthorized, the posted task stops the managers,
        // wipes the stored module and credentials, and schedules START_MAIN_MODULE after the next
        // backoff delay. The work runs on the service handler instead of inside the caller of
        // onUnauthorized().
        this.apiClient = new ApiClient(service.getContext(), credentials, new ApiClient.UnauthorizedCallback() {
            @Override
            public void onUnauthorized() {
                service.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A failure while logging must not keep the teardown below from running.
                        try {
                            Logger.error("MAIN", "Unauthorized Registered. Credentials: " + credentials.id);
                        } catch (Exception ignore) {
                        }
                        stop();
                        MainModuleController.this.resetModule();
                        new TimerScheduler(service).send(MessageKeys.START_MAIN_MODULE,
                                (int) MainModuleController.this.retryPolicy.nextDelay(),
                                null);
                    }
                });
            }
        });
        this.apiClient.moduleId = moduleModel.getId();
        return true;
    }

    /**
     * Returns null when no JSON is stored or when parsing throws. Because the exception is
     * swallowed, a corrupt entry acts like an absent one and leads to a freshly collected module.
     */
    @Nullable
    private ApiClient.ModuleModel loadStoredModule() {
        ApiClient.ModuleModel storedModule = null;
        try {
            String moduleJson = PreferenceStore.getString("com.weldator.me-module");
            Logger.debug("MAIN", moduleJson == null ? "Stored Me NOT found" : ("Found stored Me: " + moduleJson));
            storedModule = new Gson().fromJson(
                    PreferenceStore.getString("com.weldator.me-module"),
                    ApiClient.ModuleModel.class);
        } catch (Exception ignore) {
        }
        return storedModule;
    }

    /**
     * With a stored module, a fresh collection is passed to ObjectPatcher together with it, and
     * the patched stored object is returned. Without one, the fresh collection itself becomes the
     * module.
     */
    private ApiClient.ModuleModel loadOrCreateModule() {
        ApiClient.ModuleModel retrieved = loadStoredModule();
        if (retrieved != null) {
            Logger.debug("MAIN", "Found me");
            ApiClient.ModuleModel info = collectModuleInfo();
            new ObjectPatcher().patchFields(info, retrieved, ApiClient.ModuleModel.class);
            Logger.debug("MAIN", "Me after patch: " + new Gson().toJson(retrieved));
            return retrieved;
        } else {
            Logger.debug("MAIN", "Creating me");
            return collectModuleInfo();
        }
    }

    /**
     * Builds a new module snapshot from the device, host app, location status, configuration, SDK
     * build, generated id, custom id and country. Each call reads current values again.
     */
    private ApiClient.ModuleModel collectModuleInfo() {
        ApiClient.ModuleModel result = new ApiClient.ModuleModel();
        Logger.debug("MAIN", "checkInfo()");
        ModuleInfoCollector collector = new ModuleInfoCollector(service);
        result.device = collector.collectDeviceInfo();
        result.hostApp = collector.collectHostAppInfo();
        result.geoLocationStatus = collector.collectGeoLocationStatus();
        result.configuration = collector.collectConfiguration();
        result.sdk = collector.collectSdkInfo();
        result.sdkGeneratedId = collector.getSdkGeneratedId();
        //Can be null.
        result.customId = collector.loadCustomId();
        result.country = collector.getCountryCode();
        return result;
    }

    /**
     * Starts the running managers with the current apiClient, so initApi() must have succeeded
     * first: ConfigUpdater, position upload and groups all receive apiClient here. Motion activity
     * starts only when service.isOptedOut() returns true, and the advertising id is synced once on
     * each call.
     */
    private void startMainModule() {
        state = State.STARTED_REGISTERED;
        moduleSession.init(apiClient);
        locationManager.start();
        positionUpload.start(apiClient);
        if (service.isOptedOut()) {
            motionActivityManager.start();
        }
        customEndpointManager.start();
        groupsManager.start(apiClient);
        syncManager.start();
        eventManager.start();
        new AdvertisingIdManager(service).syncAdvertisingId();
    }

    private boolean isRegistered() {
        return moduleModel.isRegistered();
    }

    /**
     * ModuleRegistrar reaches this once INVALID has been stored for the mobile key. It logs to
     * both the SDK logger and the Android log, then stops the whole service.
     */
    final void onInvalidMobileKey() {
        Logger.error("MAIN", "Invalid mobile key. Value: " + mobileKeyManager.getMobileKey() + "; status: " + mobileKeyManager.getStatus());
        Log.e("WeldaTor", "The Mobile Key you provided is invalid");
        service.stop();
    }

    /**
     * ModuleRegistrar calls this after a fetched client app has been verified and stored as
     * VALID_CLIENT_APP. There are three outcomes: register when the module has no registration,
     * re-register when it belongs to another client app, or build the API and start when it
     * matches.
     */
    private void evaluateStart() {
        if (!mobileKeyManager.isValidClientApp()) {
            Logger.error("MAIN", "Mobile key status is not valid, status: " + mobileKeyManager.getStatus());
            return;
        }
        if (mobileKeyManager.getClientApp() == null) {
            Logger.error("MAIN", "Null Client app when mobile key status is valid");
            return;
        }
        if (!isRegistered()) {
            Logger.info("MAIN", "Not registered yet. Registering");
            // A registration already in flight is not restarted. Its result, through
            // onModuleRegistered() or onModuleNotRegistered(), clears the flag.
            if (registrationInProgress) {
                Logger.error("MAIN", "Registration already in progress");
                return;
            }
            register();
            return;
        }
        // Example: the stored module's host app holds client app id A while the mobile key now
        // maps to client app B, so the module is wiped and registered again for B instead of being
        // reused.
        if (!moduleModel.hostApp.getClientAppId().equals(mobileKeyManager.getClientApp().getId())) {
            Logger.info("MAIN", "Already registered but for a different Client App. Registering");
            reRegister();
            return;
        }
        Logger.info("MAIN", "Already registered for the same Client App. Starting");
        // When initApi() fails it has already scheduled its own retry, so nothing starts in that
        // case.
        if (initApi()) {
            startMainModule();
        }
    }

    /**
     * On failure it stops the managers, wipes the stored module and credentials, and schedules
     * START_MAIN_MODULE after retryPolicy's next delay. Callers only need to skip their own start
     * work when it returns false.
     */
    private boolean initApi() {
        if (!initApiClient()) {
            Logger.error("MAIN", "Error while initializing the API.");
            stop();
            resetModule();
            new TimerScheduler(service).send(MessageKeys.START_MAIN_MODULE,
                    (int) retryPolicy.nextDelay(),
                    null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs once ModuleRegistrar has stored both the credentials and the server's module. Reloading
     * through loadOrCreateModule(), instead of using the server object as it came, patches fresh
     * device data onto the stored module before use.
     */
    private void onModuleRegistered() {
        Logger.info("MAIN", "onModuleRegistered()");
        // moduleModel and ConfigUpdater's copy are swapped together under this controller's lock,
        // the same lock resetModule() uses.
        synchronized (this) {
            moduleModel = loadOrCreateModule();
            if (!initApi()) {
                // initApi() has already scheduled a restart, so the flag is released to let that
                // restart register.
                registrationInProgress = false;
                return;
            }
            moduleSession.setLocalModel(moduleModel);
        }
        if (moduleModel.isRegistered()) {
            startMainModule();
            notifyDeviceId();
            // The flag is released only after the managers have started and the listener has the
            // new id.
            registrationInProgress = false;
        } else {
            // The stored module still does not count as registered, so start over through
            // start(), which registers again.
            stop();
            // registrationInProgress is still true at this point. start() calls register() without
            // checking the flag, so the new attempt is not blocked.
            start();
        }
    }

    /**
     * The registration task calls this on its error path, after the retry timer has been
     * scheduled. It only releases the in-progress flag, and the code is only logged.
     */
    private void onModuleNotRegistered(Integer code) {
        Logger.warning("MAIN", "Module not registered. Code:" + code);
        registrationInProgress = false;
    }

    private void reRegister() {
        if (registrationInProgress) {
            Logger.error("MAIN", "Registration already in progress");
            return;
        }
        // The wipe comes before register() so the new registration sends a freshly collected
        // module instead of the old registered one.
        resetModule();
        register();
    }

    /**
     * Deletes both the stored module and the client credentials, so initApiClient() fails until a
     * new registration stores fresh ones. The reload then finds nothing stored and builds a fresh
     * module, which ConfigUpdater also receives.
     */
    final void resetModule() {
        PreferenceStore.remove("com.weldator.me-module");
        PreferenceStore.remove("com.weldator.me-client");
        synchronized (this) {
            moduleModel = loadOrCreateModule();
            moduleSession.setLocalModel(moduleModel);
        }
    }

    /**
     * Uses the id of the module reloaded in onModuleRegistered(). With no listener set it only
     * logs, and a listener set later gets the id from setDeviceIdListener().
     */
    private void notifyDeviceId() {
        Logger.info("MAIN", "new Device ID set: " + moduleModel.getId());
        if (deviceIdListener == null) {
            Logger.info("MAIN", "No callback Receiver set");
            return;
        }
        deviceIdListener.onDeviceIdAvailable(moduleModel.getId());
    }

    /**
     * Writes the current moduleModel as JSON under the key that loadStoredModule() reads. A
     * serialization or storage error returns false instead of throwing.
     */
    boolean storeModule() {
        try {
            return PreferenceStore.putString("com.weldator.me-module", new Gson().toJson(moduleModel));
        } catch (Exception e) {
            Logger.error("MAIN", "Error storing info updated, cause: " + e.getClass().getName());
            return false;
        }
    }

    /**
     * Sets STARTED_NOT_REGISTERED first, and only startMainModule() moves it to
     * STARTED_REGISTERED. An unverified key goes through checkClientApp(), whose success comes
     * back through evaluateStart(). A verified key with a registered module starts at once, using
     * the apiClient that an earlier initApi() built. Otherwise registration begins.
     */
    void start() {
        state = State.STARTED_NOT_REGISTERED;
        Logger.info("MAIN", "start()");
        if (!mobileKeyManager.isValidClientApp()) {
            registrar.checkClientApp();
        } else if (isRegistered()) {
            Logger.info("MAIN", "Device already registered. Starting");
            startMainModule();
        } else {
            Logger.info("MAIN", "Device not yet registered. registering");
            // Unlike evaluateStart() and reRegister(), this path does not check
            // registrationInProgress before registering.
            register();
        }
    }

    /**
     * Repeated calls do nothing once the state is STOPPED. Stopping also stops the LOI, trigger,
     * tag, and attribute managers.
     */
    void stop() {
        if (state == State.STOPPED) {
            return;
        }
        Logger.debug("MAIN", "Stopping main module");
        locationManager.stop();
        motionActivityManager.stop();
        motionActivityUploader.stop();
        customEndpointManager.stop();
        positionUpload.stop();
        loiManager.stop(service.getContext());
        triggerManager.stop(service.getContext());
        tagManager.stopEngines(service.getContext());
        attributeManager.stop();
        state = State.STOPPED;
    }

    /**
     * True only when the mobile key has a verified client app and the module counts as registered.
     * The constructor and setDeviceIdListener() both use this test.
     */
    boolean isReadyToStart() {
        return mobileKeyManager.isValidClientApp() && isRegistered();
    }

    /**
     * Sets the in-progress flag before any network check, so evaluateStart() and reRegister() also
     * see it while this call waits for a connection. It uses the registrar's mobile-key client,
     * since no credentials exist yet.
     */
    void register() {
        Logger.debug("MAIN", "register()");
        registrationInProgress = true;

        if (registrar.apiClient2.connectivityMonitor.isConnected()) {
            registrar.registerModule(moduleModel);
        } else {
            Logger.debug("MAIN", "No network connection. setting listener");
            registrar.apiClient2.connectivityMonitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
                @Override
                public void onDisconnected() {
                }

                @Override
                public void onConnected() {
                    registrar.apiClient2.connectivityMonitor.removeListener(this);
                    // The listener removes itself first so it fires only once. Calling register()
                    // again checks connectivity anew and sends whatever moduleModel is current at
                    // that moment.
                    register();
                }
            }, service.getLooper());
        }
    }

    /**
     * Keeps the listener and, if the key is valid and the module registered, calls it at once with
     * the current id. A later registration also reaches it through notifyDeviceId().
     */
    void setDeviceIdListener(@NonNull WeldaTor.IDeviceIdListener callback) {
        this.deviceIdListener = callback;
        if (isReadyToStart()) {
            callback.onDeviceIdAvailable(moduleModel.getId());
        }
    }

    /**
     * Only stop() reads this state: STOPPED makes further stop() calls return early, and both
     * started values let stopping proceed.
     */
    private enum State {
        STARTED_REGISTERED, STARTED_NOT_REGISTERED, STOPPED,
    }

    /**
     * Gathers the facts that make up a module (device, host app, location permissions,
     * configuration, SDK build and country), plus the stored credentials and custom id. It reads
     * current values on every call, and its static helpers wrap a single section in an otherwise
     * empty ModuleModel.
     */
    static class ModuleInfoCollector {
        private final WeldaTorService service;

        /**
         * accuracyPermission is encoded as 1 when fine location permission is held and 0
         * otherwise. The three availability flags use the application context.
         */
        ApiClient.ModuleModel.GeoLocationStatusModel collectGeoLocationStatus() {
            Logger.debug("MAIN", "getGeoStausInfo()");
            ApiClient.ModuleModel.GeoLocationStatusModel result = new ApiClient.ModuleModel.GeoLocationStatusModel();
            ApiClient.ModuleModel.GeoLocationStatusModel geo = result;
            geo.enabled = LocationUtils.isLocationAvailable(service.getContext().getApplicationContext());
            geo.gpsAvailable = LocationUtils.isGpsAvailable(service.getContext().getApplicationContext());
            geo.wifiAvailable = LocationUtils.isNetworkAvailable(service.getContext().getApplicationContext());
            geo.permission = collectPermission();
            geo.accuracyPermission = LocationUtils.hasFineLocationPermission(service.getContext().getApplicationContext())
                    ? 1 : 0;
            return result;
        }

        /**
         * always is true only when both foreground and background location permissions are
         * granted, so it is never true while inUse is false.
         */
        ApiClient.ModuleModel.GeoLocationStatusModel.PermissionModel collectPermission() {
            ApiClient.ModuleModel.GeoLocationStatusModel.PermissionModel permission =
                    new ApiClient.ModuleModel.GeoLocationStatusModel.PermissionModel();
            permission.inUse = LocationUtils.hasLocationPermission(service.getContext());
            permission.always = LocationUtils.hasLocationPermission(service.getContext())
                    && LocationUtils.hasBackgroundLocationPermission(service.getContext());
            permission.changeWifiState = PackageInfoUtils.hasChangeWifiStatePermission(service.getContext());
            return permission;
        }

        ModuleInfoCollector(WeldaTorService service) {
            this.service = service;
        }

        /**
         * Only the manufacturer is capitalized. Example: manufacturer "acme" and model "x1" give
         * "Acme x1".
         */
        static String getDeviceModelName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            return capitalize(manufacturer) + " " + model;
        }

        /**
         * Reads the credentials stored after registration. It returns null when nothing is stored
         * or the JSON cannot be parsed, and initApiClient() treats that as a failure.
         */
        @Nullable
        private ApiClient.ClientCredentialsModel loadClientCredentials() {
            ApiClient.ClientCredentialsModel storedCredentials = null;
            try {
                storedCredentials = new Gson().fromJson(
                        PreferenceStore.getString("com.weldator.me-client"),
                        ApiClient.ClientCredentialsModel.class);
            } catch (Exception ignore) {
            }
            return storedCredentials;
        }

        private ApiClient.ModuleModel.SdkModel collectSdkInfo() {
            ApiClient.ModuleModel.SdkModel result = new ApiClient.ModuleModel.SdkModel();
            result.versionCode = BuildConfig.VERSION_CODE;
            result.versionName = "null";
            return result;
        }

        /**
         * HardwareIds is suppressed here, but the method reads only Build fields: model, brand and
         * OS version.
         */
        @SuppressLint("HardwareIds")
        private ApiClient.ModuleModel.DeviceModel collectDeviceInfo() {
            Logger.debug("MAIN", "getDeviceInfo()");
            ApiClient.ModuleModel.DeviceModel result = new ApiClient.ModuleModel.DeviceModel();

            result.model = getDeviceModelName();
            // Counts as emulated only when the brand equals "generic" ignoring case, so "Generic"
            // and "GENERIC" both match.
            result.emulated = Build.BRAND.equalsIgnoreCase("generic");
            result.os = collectOsInfo();

            return result;
        }


        /**
         * Returns the custom id stored under its own key; it is null when none has been set.
         */
        @Nullable
        private String loadCustomId() {
            return PreferenceStore.getString("com.weldator.custom_id.v1");
        }

        private String getSdkGeneratedId() {
            return service.getUuid();
        }

        private ApiClient.ModuleModel.DeviceModel.OsModel collectOsInfo() {
            Logger.debug("MAIN", "getOsInfo()");
            ApiClient.ModuleModel.DeviceModel.OsModel osModel = new ApiClient.ModuleModel.DeviceModel.OsModel();
            osModel.versionCode = Build.VERSION.SDK_INT;
            osModel.versionName = Build.VERSION.RELEASE;
            return osModel;
        }

        /**
         * requested and tracking.active overwrite the values from the settings builders with live
         * service state. The consent map is converted to the API's consent model.
         */
        private ApiClient.ModuleModel.ConfigurationModel collectConfiguration() {
            Logger.debug("MAIN", "getConfigInfo()");
            ApiClient.ModuleModel.ConfigurationModel result = new ApiClient.ModuleModel.ConfigurationModel();

            ApiClient.ModuleModel.ConfigurationModel conf = result;
            conf.push = new PushTokenStore().loadPushToken();
            conf.motionActivity = ManagerMotionActivity.settings.buildMotionActivityModel();
            conf.motionActivity.requested = service.isOptedOut();
            conf.label = LabelManager.getLabel();
            conf.tracking = TrackingManager.TrackingSettings.buildTrackingModel();
            conf.tracking.active = service.isSdkActive();

            conf.tracking.consentMap = ApiClient.ConsentsModel.fromConsentsMap(service.loadConsentMap());
            return result;
        }

        private ApiClient.ModuleModel.HostApppModel collectHostAppInfo() {
            Logger.debug("MAIN", "getHostAppInfo()");
            ApiClient.ModuleModel.HostApppModel result = new ApiClient.ModuleModel.HostApppModel();
            ApiClient.ModuleModel.HostApppModel hostApp = result;
            hostApp.versionName = PackageInfoUtils.getVersionName(service.getContext());
            hostApp.versionCode = PackageInfoUtils.getVersionCode(service.getContext());
            return result;
        }

        /**
         * Tries the SIM country, then the network country, then the first locale's country, taking
         * the first that is exactly two characters long. Example: an invalid SIM value and network
         * "fr" give "FR". Upper-casing with Locale.ENGLISH keeps the result independent of the
         * device language, and "UNKNOWN" is returned when every source fails.
         */
        private String getCountryCode() {
            TelephonyManager tm = (TelephonyManager) service.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                final String simCountry = tm.getSimCountryIso();
                if (isValidCountryCode(simCountry)) {
                    return simCountry.toUpperCase(Locale.ENGLISH);
                }
                final String networkCountry = tm.getNetworkCountryIso();
                if (isValidCountryCode(networkCountry)) {
                    return networkCountry.toUpperCase(Locale.ENGLISH);
                }
            }
            final String countryCode;
            // Configuration.getLocales() exists from Android N onward. Older versions use the
            // single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                countryCode = service.getContext().getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = service.getContext().getResources().getConfiguration().locale.getCountry();
            }

            if (isValidCountryCode(countryCode)) {
                return countryCode.toUpperCase(Locale.ENGLISH);
            }
            return "UNKNOWN";
        }

        /**
         * Checks only for non-null and length two. Null and "usa" both fail.
         */
        private boolean isValidCountryCode(String country) {
            return (country != null) && (country.length() == 2);
        }

        /**
         * Changes only the first character. Null or empty input gives "", and a string whose first
         * letter is already upper case is returned unchanged, e.g. "acme" becomes "Acme".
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
         * Returns a new ModuleModel where only geoLocationStatus is set to the given value.
         */
        static ApiClient.ModuleModel wrapGeoLocationStatus(ApiClient.ModuleModel.GeoLocationStatusModel value) {
            ApiClient.ModuleModel holder = new ApiClient.ModuleModel();
            holder.geoLocationStatus = value;
            return holder;
        }

        /**
         * Creates the configuration container so that only its tracking section carries the given
         * value.
         */
        static ApiClient.ModuleModel wrapTracking(ApiClient.ModuleModel.ConfigurationModel.TrackingModel value) {
            ApiClient.ModuleModel holder = new ApiClient.ModuleModel();
            holder.configuration = new ApiClient.ModuleModel.ConfigurationModel();
            holder.configuration.tracking = value;
            return holder;
        }

        /**
         * Creates an empty location status so that only its permission section carries the given
         * value.
         */
        static ApiClient.ModuleModel wrapPermission(ApiClient.ModuleModel.GeoLocationStatusModel.PermissionModel value) {
            ApiClient.ModuleModel holder = new ApiClient.ModuleModel();
            holder.geoLocationStatus = new ApiClient.ModuleModel.GeoLocationStatusModel();
            holder.geoLocationStatus.permission = value;
            return holder;
        }

        /**
         * The only part set is an empty DeviceModel; every other section stays unset.
         */
        static ApiClient.ModuleModel emptyModule() {
            ApiClient.ModuleModel hollowModule = new ApiClient.ModuleModel();
            hollowModule.device = new ApiClient.ModuleModel.DeviceModel();
            return hollowModule;
        }
    }

    /**
     * Handles the steps that run before credentials exist: fetching and verifying the client app
     * for the mobile key, and registering the module. Results go back to the controller through
     * evaluateStart(), onModuleRegistered(), onModuleNotRegistered() or onInvalidMobileKey().
     */
    static class ModuleRegistrar {

        private final MainModuleController mainController;
        /**
         * Supplies retry delays by error type. Any response that carries a body resets it.
         */
        private final BackoffManager apiClient;
        /**
         * Client authenticated by the mobile key alone. Its connectivityMonitor is also what
         * register() and fetchClientAppFromServer() wait on.
         */
        private final ApiClient apiClient2;

        /**
         * The mobile key is read once here, during the controller's constructor.
         */
        private ModuleRegistrar(final MainModuleController mainController) {
            this.mainController = mainController;
            this.apiClient = new BackoffManager();
            this.apiClient2 = new ApiClient(mainController.service.getContext(),
                    mainController.mobileKeyManager.getMobileKey(),
                    new ApiClient.UnauthorizedCallback() {
                        @Override
                        public void onUnauthorized() {
                            // An unauthorized answer on the mobile-key client waits 1 second, then
                            // tries to store INVALID. If that store fails it calls
                            // onUnauthorized() again after 3 seconds, which adds the 1-second
                            // delay once more, and repeats until the status is saved. After that,
                            // onInvalidMobileKey() stops the service.
                            mainController.service.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.error("UNREGISTERED_MODULE", "Unauthorized Unregistered");
                                    if (!mainController.mobileKeyManager.updateStatus(MobileKeyManager.MobileKeyStatus.INVALID, null)) {
                                        Logger.error("UNREGISTERED_MODULE", "Error setting mobile key status");
                                        mainController.service.getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                onUnauthorized();
                                            }
                                        }, 3000L);
                                    } else {
                                        mainController.onInvalidMobileKey();
                                    }
                                }
                            }, 1000L);
                        }
                    });
        }

        private void registerModule(final ApiClient.ModuleModel me) {
            // The operations API must be built here, before doInBackground() fetches it with getApi().
            this.apiClient2.refreshApi(ApiClient.ApiEndpoint.OPERATIONS);
            try {
                Logger.info("UNREGISTERED_MODULE-API", "REGISTERING Module: " + new Gson().toJson(me));
            } catch (Exception ignore) {
            }
            // doInBackground() sends the module in a POST, and onPostExecute() casts the returned
            // value back and dispatches on its status category.
            ContextTask<Object> task = new ContextTask<Object>(mainController.service.getContext()) {

                @Override
                protected ApiClient.ApiResponse<ApiClient.RegistrationResponseModel> doInBackground() {
                    ApiClient.IOperationsApi series = (ApiClient.IOperationsApi) apiClient2.getApi(ApiClient.ApiEndpoint.OPERATIONS);
                    return apiClient2.performRequest(series.postModule(me));
                }

                // A success status with no body is handled like a null response: the registration
                // timer is scheduled, and registrationInProgress is left set.
                private void handleSuccess(ApiClient.ApiResponse<ApiClient.RegistrationResponseModel> body) {
                    if (body.body == null) {
                        Logger.error("UNREGISTERED_MODULE", "No Body in Server response with code: " + body.status.code);
                        int nextTime = (int) apiClient.getDelay(ErrorCode.NULL_RESPONSE);
                        new TimerScheduler(mainController.service)
                                .send(MessageKeys.ELAPSED_TIMER_REGISTRATION, nextTime, null);
                    } else {
                        apiClient.resetBackoffs();
                        Logger.debug("UNREGISTERED_MODULE", "module registered");
                        // Credentials are stored before the module because onModuleRegistered()
                        // immediately reads them in initApi().
                        storeCredentialsAndModule(body.body.client, body.body.module);
                    }

                }

                // An unlisted category is logged and then handled with the NULL_RESPONSE backoff.
                private void handleResponse(ApiClient.ApiResponse<ApiClient.RegistrationResponseModel> response) {
                    Logger.debug("UNREGISTERED_MODULE", "Http Response Status Category:" + response.status.statusCode.name());
                    switch (response.status.statusCode) {
                        case SUCCESS:
                            handleSuccess(response);
                            break;
                        case CLIENT_ERROR:
                            handleError(response, ErrorCode.CLIENT_ERROR);
                            break;
                        case SERVER_ERROR:
                            handleError(response, ErrorCode.SERVER_ERROR);
                            break;
                        case NULL_RESPONSE:
                            handleError(response, ErrorCode.NULL_RESPONSE);
                            break;
                        default:
                            Logger.error("UNREGISTERED_MODULE", "Unexpected Response Status; " + response.status.statusCode.name() +
                                    "; code; " + response.status.code);
                            handleError(response, ErrorCode.NULL_RESPONSE);
                            break;
                    }
                }

                // Schedules ELAPSED_TIMER_REGISTRATION with the backoff for this error type before
                // releasing the controller's in-progress flag.
                private void handleError(ApiClient.ApiResponse<ApiClient.RegistrationResponseModel> response, ErrorCode errorType) {
                    Logger.warning("UNREGISTERED_MODULE", "HTTP error: " + response.status.code +
                            "; message: " + response.errorBody);
                    int nextTime = (int) apiClient.getDelay(errorType);
                    new TimerScheduler(mainController.service)
                            .send(MessageKeys.ELAPSED_TIMER_REGISTRATION, nextTime, null);
                    mainController.onModuleNotRegistered(response.status.code);
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void onPostExecute(Object o) {
                    handleResponse((ApiClient.ApiResponse<ApiClient.RegistrationResponseModel>) o);
                }
            };
            task.execute();
        }

        /**
         * NOT_PROVIDED throws a RuntimeException out of start(). INVALID logs and, having no
         * break, falls through to NOT_DETERMINED, so both fetch the client app. VALID_CLIENT_APP
         * does nothing.
         */
        private void checkClientApp() {
            Logger.info("UNREGISTERED_MODULE", "checkClientApp()");
            Logger.debug("UNREGISTERED_MODULE", "MobileKey status: " + mainController.mobileKeyManager.getStatus());
            switch (mainController.mobileKeyManager.getStatus()) {
                case NOT_PROVIDED:
                    throw new RuntimeException("Mobile key not provided while checking client app");
                case INVALID: {
                    Log.e("WeldaTor", "The Mobile Key you provided is invalid");
                }
                case NOT_DETERMINED: {
                    fetchClientAppFromServer();
                    break;
                }
                case VALID_CLIENT_APP:
                    break;
            }
        }

        /**
         * Requires both the package name and at least one of this app's signature hashes to match
         * the server's client app. Either mismatch writes to the Android log and returns false,
         * and the caller then stores INVALID.
         */
        private boolean verifyClientAppIdentity(ApiClient.ClientAppModel model) {
            Logger.info("UNREGISTERED_MODULE", "Checking clientApp identity");
            if (!model.getPackageName().equals(mainController.service.getContext().getPackageName())) {
                Logger.error("UNREGISTERED_MODULE", "Different package name; in Project: " + model.getPackageName() +
                        "; local: " + mainController.service.getContext().getPackageName());
                Log.e("WeldaTor", "The package name of this app is different than the one configured on WeldaTor Project.");
                return false;
            }
            final String[] fingerprints = PackageInfoUtils.getSignatureHashes(mainController.service.getContext());
            Logger.debug("UNREGISTERED_MODULE", "found fingerprints: " + Arrays.toString(fingerprints));
            if (!containsFingerprint(model.getFingerprint(), fingerprints)) {
                Logger.error("UNREGISTERED_MODULE", "Different fingerprint; in Project: " + model.getFingerprint() +
                        "; local: " + Arrays.toString(fingerprints));
                Log.e("WeldaTor", "The fingerprint of this app is different than the one configured on WeldaTor Project.");
                return false;
            }
            Logger.info("UNREGISTERED_MODULE", "identity verified");
            return true;
        }

        /**
         * The comparison is exact and case-sensitive, and an empty local array gives false.
         */
        private boolean containsFingerprint(
                String fingerprint,
                String[] fingerprints) {
            for (String local : fingerprints) {
                if (fingerprint.equals(local)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Stores the status with its client app before acting on it. If storing fails, the whole
         * call is posted again every 3 seconds until it succeeds. Once stored, INVALID stops the
         * service, VALID_CLIENT_APP continues through evaluateStart(), and any other status is
         * only logged.
         */
        private void handleMobileKeyStatus(
                final MobileKeyManager.MobileKeyStatus status,
                final ApiClient.ClientAppModel clientApp) {
            if (!mainController.mobileKeyManager.updateStatus(status, clientApp)) {
                Logger.error("UNREGISTERED_MODULE", "impossible to store mobileKeyStatus in Unregistered Module");
                mainController.service.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleMobileKeyStatus(status, clientApp);
                    }
                }, 3000L);
            } else {
                switch (status) {
                    case INVALID:
                        mainController.onInvalidMobileKey();
                        break;
                    case VALID_CLIENT_APP:
                        mainController.evaluateStart();
                        break;
                    default:
                        Logger.error("UNREGISTERED_MODULE", "Unexpected status for handleMobileKeyStatusStorage: " + status.name());
                }
            }
        }

        /**
         * Each of the two writes is retried on its own every 3 seconds, so a failing module write
         * never stores the credentials a second time.
         */
        private void storeCredentialsAndModule(final ApiClient.ClientCredentialsModel clientCredentials, final ApiClient.ModuleModel module) {
            if (!storeClientCredentials(clientCredentials)) {
                Logger.error("UNREGISTERED_MODULE", "impossible to store client credentials in Unregistered Module");
                mainController.service.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeCredentialsAndModule(clientCredentials, module);
                    }
                }, 3000L);
            } else {
                storeModuleAndStart(module);
            }
        }

        /**
         * onModuleRegistered() runs only after both the credentials and the module have been
         * stored.
         */
        private void storeModuleAndStart(final ApiClient.ModuleModel module) {
            if (!storeModule(module)) {
                Logger.error("UNREGISTERED_MODULE", "impossible to store Module info in Unregistered Module");
                mainController.service.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeModuleAndStart(module);
                    }
                }, 3000L);
            } else {
                mainController.onModuleRegistered();
            }

        }

        /**
         * Writes under the key that loadClientCredentials() reads.
         */
        private boolean storeClientCredentials(ApiClient.ClientCredentialsModel clientCredentials) {
            try {
                return PreferenceStore.putString("com.weldator.me-client",
                        new Gson().toJson(clientCredentials));
            } catch (Exception e) {
                Logger.error("UNREGISTERED_MODULE", "Error occurred storing client credentials, cause: " + e.getClass().getName());
                return false;
            }
        }

        /**
         * Writes under the key that loadStoredModule() and the controller's storeModule() use.
         */
        private boolean storeModule(ApiClient.ModuleModel module) {
            try {
                final String json = new Gson().toJson(module);
                Logger.debug("UNREGISTERED_MODULE", "Storing module: " + module);
                return PreferenceStore.putString("com.weldator.me-module", json);
            } catch (Exception e) {
                Logger.error("UNREGISTERED_MODULE", "Error occurred storing module, cause: " + e.getClass().getName());
                return false;
            }
        }

        /**
         * While offline, it waits for one connectivity callback on the service looper, removes
         * that listener, and starts over. Online, it runs a background GET for the client app tied
         * to the mobile key.
         */
        void fetchClientAppFromServer() {
            Logger.info("UNREGISTERED_MODULE", "getClientAppFromServer()");
            if (!apiClient2.connectivityMonitor.isConnected()) {
                Logger.debug("UNREGISTERED_MODULE", "No network. Setting listener");
                apiClient2.connectivityMonitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
                    @Override
                    public void onDisconnected() {
                    }

                    @Override
                    public void onConnected() {
                        apiClient2.connectivityMonitor.removeListener(this);
                        fetchClientAppFromServer();
                    }
                }, mainController.service.getLooper());
                return;
            }
            Logger.info("UNREGISTERED_MODULE-API", "GET Client App");
            ContextTask<Object> task = new ContextTask<Object>(mainController.service.getContext()) {

                @Override
                protected ApiClient.ApiResponse<ApiClient.ClientAppModel> doInBackground() {
                    ApiClient.IOperationsApi series = (ApiClient.IOperationsApi) apiClient2.getApi(ApiClient.ApiEndpoint.OPERATIONS);
                    return apiClient2.performRequest(series.getClientApp());
                }

                // A response with a body resets the backoffs before verification, even when
                // verification then fails. A response with no body schedules
                // ELAPSED_TIMER_GET_CLIENT_APP after the NULL_RESPONSE delay.
                private void handleClientApp(ApiClient.ApiResponse<ApiClient.ClientAppModel> response) {
                    if (response.body == null) {
                        Logger.error("UNREGISTERED_MODULE", "No Body in Server response with code: " + response.status.code);
                        int nextTime = (int) apiClient.getDelay(ErrorCode.NULL_RESPONSE);
                        new TimerScheduler(mainController.service)
                                .send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, nextTime, null);
                    } else {
                        apiClient.resetBackoffs();
                        if (verifyClientAppIdentity(response.body)) {
                            handleMobileKeyStatus(MobileKeyManager.MobileKeyStatus.VALID_CLIENT_APP, response.body);
                        } else {
                            handleMobileKeyStatus(MobileKeyManager.MobileKeyStatus.INVALID, null);
                        }
                    }
                }

                private void handleClientError(ApiClient.ApiResponse<ApiClient.ClientAppModel> response) {
                    Logger.error("UNREGISTERED_MODULE", "HTTP error: " + response.status.code +
                            "; message: " + response.errorBody);
                    // A 403 (Forbidden) is treated as a rejected key: INVALID is stored and no
                    // retry is scheduled. Any other client error retries with the CLIENT_ERROR
                    // backoff.
                    if (response.status.code == 403) {
                        handleMobileKeyStatus(MobileKeyManager.MobileKeyStatus.INVALID, null);
                    } else {
                        int nextTime = (int) apiClient.getDelay(ErrorCode.CLIENT_ERROR);
                        new TimerScheduler(mainController.service)
                                .send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, nextTime, null);
                    }
                }


                private void handleResponse(@NonNull ApiClient.ApiResponse<ApiClient.ClientAppModel> response) {
                    switch (response.status.statusCode) {
                        case SUCCESS:
                            handleClientApp(response);
                            break;
                        case CLIENT_ERROR:
                            Logger.error("UNREGISTERED_MODULE", "Unsuccessful response: " + response.status.code +
                                    "; message: " + response.errorBody);
                            handleClientError(response);
                            break;
                        case SERVER_ERROR:
                            Logger.warning("UNREGISTERED_MODULE", "Unsuccessful response: " + response.status.code +
                                    "; message: " + response.errorBody);
                            int serverNextTime = (int) apiClient.getDelay(ErrorCode.SERVER_ERROR);
                            new TimerScheduler(mainController.service)
                                    .send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, serverNextTime, null);
                            break;
                        // Here a null response uses the SERVER_ERROR backoff, while the
                        // registration task uses NULL_RESPONSE for the same category.
                        case NULL_RESPONSE:
                            Logger.warning("UNREGISTERED_MODULE", "Null response");
                            int nextTime = (int) apiClient.getDelay(ErrorCode.SERVER_ERROR);
                            new TimerScheduler(mainController.service)
                                    .send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, nextTime, null);
                            break;
                        // An unlisted category is logged and retried with the NULL_RESPONSE
                        // backoff.
                        default:
                            Logger.error("UNREGISTERED_MODULE", "Unexpected Response Status; " + response.status.statusCode.name() +
                                    "; code; " + response.status.code);
                            int errNextTime = (int) apiClient.getDelay(ErrorCode.NULL_RESPONSE);
                            new TimerScheduler(mainController.service)
                                    .send(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP, errNextTime, null);
                            break;
                    }
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void onPostExecute(@NonNull Object o) {
                    handleResponse((ApiClient.ApiResponse<ApiClient.ClientAppModel>) o);
                }
            };
            task.execute();
        }
    }
}
