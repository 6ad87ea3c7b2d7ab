/*
 * Runs the SDK core as one process-wide instance built by getInstance from the application
 * context. Construction wires a background handler thread, an hourly alarm, a broadcast receiver,
 * the consent migration, a persisted UUID, the main module and a foreground listener. start checks
 * manifest permissions, receiver declarations, the mobile key, Google Play Services and the UUID
 * once, requires the SDK to be active, then posts the module start to the handler thread; stop and
 * shutdown undo the registrations and stop the module. Settings, UUID, consents and the last
 * position live in PreferenceStore.
 */
package com.weldator.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

final class WeldaTorService {

    final static Integer[] apiLevels = {27};
    final static String[] manufacturerNames = {"motorola",
            "lge",
            "lenovo",
            "kyocera",
            "rca",
            "at&t",
            "tct (alcatel)",
            "asus",
            "fujitsu",
            "sharp",
            "multilaser",
            "xiaomi"};

    /**
     * Always the application context, as the constructor unwraps whatever context it is given.
     */
    private final Context appContext;

    /**
     * Drawn once in [0, 1) when the instance is built; with a single instance it stays fixed for
     * the life of the process.
     */
    private final double randomSeed = Math.random();

    /**
     * Atomic so isRunning sees the latest value from any thread; set true at the end of
     * startServices and false at the end of shutdown, and onStart checks it to avoid starting
     * twice.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Created once by initHandler and shared with the timer layer and the message receiver, so
     * their work and the retries posted here run on one background thread.
     */
    private MessageHandler handler;
    private Looper looper;

    AlarmTimerManager timerLayer;
    MainModule mainModule;
    CommonActionLayer commonActionLayer;

    private StopCallback stopCallback;

    private boolean inForeground = false;
    /**
     * Null until start first calls canStart, then cached: a failed check keeps start returning
     * false for the rest of this instance's life.
     */
    private Boolean startConditionsMet = null;

    private MessageReceiver messageReceiver;

    private AppLifecycleListener.GlobalLifecycleListener globalLifecycleListener;

    ActivityLifecycleTracker startupManager;

    /**
     * Volatile and written only inside the synchronized getInstance, so one instance exists per
     * process.
     */
    private static volatile WeldaTorService instance = null;

    // ------------ ENUM for Service's STATE -----------------------------------------------
    enum ServiceState {

        /**
         * Levels rank the states from TERMINATED at 0 to ACTIVE at 3, with UNKNOWN below all at
         * -1.
         */
        UNKNOWN(-1),
        TERMINATED(0),
        STOPPED(1),
        PAUSED(2),
        ACTIVE(3)
        ;

        private final int level;

        ServiceState(int l) {
            level = l;
        }

        int getLevel() {
            return level;
        }

    }

    // INTERFACES
    interface ActivityCallback {

        void onActivityChanged(Activity activity, ServiceState oldState, ServiceState newState);

        void onStateChanged(ServiceState oldState, ServiceState newState);

    }

    interface StopCallback {

        void onStop();

    }

    private WeldaTorService(Context appContext) {
        this.appContext = appContext.getApplicationContext();

        // PreferenceStore gets its context before initComponents, which reads and writes
        // preferences for the consents and the UUID.
        PreferenceStore.setContext(appContext.getApplicationContext());

        // Loads the log setting flags
        PermissionUtils.loadLogFlags(this.appContext);

        initComponents();

    }

    /**
     * Synchronized, so concurrent first calls build one instance; once it exists, the context
     * argument is only checked for null and otherwise ignored.
     */
    static synchronized WeldaTorService getInstance(Context c) {
        if (c == null) {
            throw new IllegalArgumentException("Context parameter cannot be null");
        }

        if (instance == null) {
            Logger.info("SERVICE", "Creating SERVICE");

            instance = new WeldaTorService(c.getApplicationContext());

            Logger.info("SERVICE", "Created SERVICE with hashcode: " + instance.hashCode());
        }

        return instance;
    }

    /**
     * The null check keeps a second call from starting another thread; the crash handler is
     * installed on the thread before it starts.
     */
    private void initHandler() {
        if (this.handler == null) {
            Logger.debug("SERVICE", "initializing handler");
            HandlerThread ht = new HandlerThread("WeldaTorService", Process.THREAD_PRIORITY_BACKGROUND);
            CrashHandler.install(appContext, ht);
            ht.start();
            this.looper = ht.getLooper();
            this.handler = new MessageHandler(this.looper);
        }
    }

    /**
     * Order matters: the handler comes first because scheduleAlarm and ensureUuid may post retries
     * to it and the timer layer and receiver are built around it. Each component is created only
     * if its field is still null.
     */
    private void initComponents() {
        Logger.info("SERVICE", "Initializing SERVICE's components");

        initHandler();

        scheduleAlarm(appContext.getApplicationContext());

        // Common Action Layer
        if (commonActionLayer == null) {
            Logger.debug("SERVICE", "initializing CommonActionLayer");
            // Defines the action layer
            this.commonActionLayer = new CommonActionLayer(this);
        }

        // Timer Layer

        if (this.timerLayer == null) {
            Logger.debug("SERVICE", "initializing TimerLayer");
            // Defines the timer layer
            this.timerLayer = new AlarmTimerManager(this.appContext, this.handler);
        }

        if (startupManager == null) {
            startupManager = new ActivityLifecycleTracker();
        }

        // Message Broadcast Receiver
        if (this.messageReceiver == null) {
            Logger.debug("SERVICE", "initializing mBroadcastReceiver");
            this.messageReceiver = new MessageReceiver(getHandler());

            // Matches intents whose action is com.weldator.action; any category they carry must be
            // com.weldator.broadcast.
            IntentFilter filter = new IntentFilter("com.weldator.action");
            filter.addCategory("com.weldator.broadcast");
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; before API 33
            // ContextCompat does it with a permission that only this app holds.
            ContextCompat.registerReceiver(appContext, messageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Runs after the handler exists, because ensureUuid() may post a retry to it, and before
        // the main module, whose module info reads the UUID and the consents.
        restoreConsents();
        ensureUuid();

        // Main Module
        if (this.mainModule == null) {
            Logger.debug("SERVICE", "initializing MainModule");
            this.mainModule = new MainModule(this);
        }

        if (globalLifecycleListener == null) {
            // Tracks whether the app is in the foreground; the listener is added once and removed
            // in unregisterReceivers.
            this.globalLifecycleListener = new AppLifecycleListener.GlobalLifecycleListener() {
                @Override
                public void onMoveToForeground() {
                    inForeground = true;
                }

                @Override
                public void onMoveToBackground() {
                    inForeground = false;
                }
            };

            AppLifecycleListener.addLifecycleListener(this.globalLifecycleListener);
        }
    }

    /**
     * Migrates the old single consent flag into the consent map: only when no map is stored yet
     * and the old flag exists and is true does it save a map with every consent granted. An old
     * flag of false, or an existing map, leaves storage untouched.
     */
    private void restoreConsents() {

        boolean oldKeyExists = PreferenceStore.contains("com.weldator.privacy_consents_key");

        if (!PreferenceStore.contains("com.weldator.privacy_consents_map_key") && oldKeyExists
                && PreferenceStore.getBoolean("com.weldator.privacy_consents_key")) {
            // migrates the old consent flag into the consent map
            ConsentMap map = loadConsentMap();
            map.setAll(true);
            saveConsentMap(map);
        }
    }


    /**
     * Keeps an existing UUID; otherwise generates a random one and, if the write fails, retries
     * every 3 seconds on the handler thread until it is stored.
     */
    private synchronized void ensureUuid() {
        String uuid = PreferenceStore.getString("com.weldator.uuid_key");

        if (uuid == null) {

            // we need to create and store a new one
            uuid = UUID.randomUUID().toString();

            boolean success = PreferenceStore.putString("com.weldator.uuid_key", uuid);

            if (!success) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ensureUuid();
                    }
                }, 3000); // try again in 3 sec
            }
        }
    }

    /**
     * Tears down in order: the broadcast receiver, then every pending message and runnable on the
     * handler, including pending retries, then all timers, then the lifecycle listener. A failed
     * unregister is logged so the remaining steps still run.
     */
    private void unregisterReceivers() {

        try {
            appContext.unregisterReceiver(messageReceiver);
        }
        catch (Exception e) {
            Logger.error("SERVICE", "first Catch block in unregisterBroadcastAndMessages of the Service. "+e.toString());

        }

        messageReceiver = null;

        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        else
            Logger.error("SERVICE", "null Handler in unregisterBroadcastAndMessages()");

        if (timerLayer != null)
            timerLayer.cancelAll();
        else
            Logger.error("SERVICE", "null TimeLayer in unregisterBroadcastAndMessages()");

        if (globalLifecycleListener != null)
            AppLifecycleListener.removeLifecycleListener(globalLifecycleListener);

    }

    /**
     * Runs the checks in order and stops at the first failure, logging it; start caches the
     * result, so the checks run once per instance.
     */
    private boolean canStart() {
        Logger.info("SERVICE", "CanStart() called");

        // 1. Permissions
        if (!checkPermissions(appContext)) {
            Log.e("WeldaTor", "Some required permission is missing in AndroidManifest.xml");
            return false;
        }

        // 2. Components
        if (!checkComponentDeclarations(appContext)) {
            Log.e("WeldaTor", "Some component declaration is missing in AndroidManifest.xml");
            return false;
        }

        // 3. Mobile key
        if(!MobileKeyManager.hasStoredMobileKey(appContext))
        {
            Log.e("WeldaTor", "Mobile key not provided in AndroidManifest.xml. Insert a Meta-data with key com.weldator.mobile_key with the value for your Mobile Key");
            return false;
        }

        // 4. Google PLay
        if (!checkGooglePlayServices(appContext)) {
            return false;
        }

        // 5. UUID
        if (getUuid() == null) {
            Log.e("WeldaTor", "Internal error, unable to find WeldaTor generate UUID");
            return false;
        }

        return true;
    }

    /**
     * Tests only whether the key was ever written, whatever its value, so setEnabled(false) still
     * counts as having been set.
     */
    private boolean wasEnabled() {

        return PreferenceStore.contains("com.weldator.enabled");
    }

    private boolean hasValidMobileKey()
    {
        boolean hasMobileKey = PreferenceStore.getString("com.weldator.mobile-key")!=null;
        boolean mobileKeyUsedByOtherApp = PreferenceStore.getBoolean("com.weldator.disabled");

        return hasMobileKey && !mobileKeyUsedByOtherApp;
    }

    /**
     * The version integer is compared with 8100000, which the message reports as version 8.1; a
     * missing meta-data value also fails.
     */
    private static boolean checkGooglePlayServices(Context appContext) {
        Integer gmsVersion = PermissionUtils.getGmsVersion(appContext);
        if (gmsVersion == null) {
            // no GMS version
            Logger.error("SERVICE", "Google PLay: missing meta-data tag");
            Log.e("WeldaTor", "Missing meta-tag com.google.android.gms.version");
            return false;
        } else if (gmsVersion < 8100000) {
            // insufficient version
            Logger.error("SERVICE", "Google PLay: version lower than min." + " found: " + gmsVersion + "; required: " + 8100000);
            Log.e("WeldaTor", "WeldaTor SDK requires Google PLay Services version 8.1 or higher");
            return false;
        }

        return true;
    }

    /**
     * Checks the boot, timer, motion activity and trigger receivers in that order and fails on the
     * first missing declaration.
     */
    private static boolean checkComponentDeclarations(Context appContext) {
        if (!PermissionUtils.isBootReceiverValid(appContext)) {
            String error = GUBootEventReceiver.class.getName() + " declaration not provided in AndroidManifest.xml.";
            Log.e("WeldaTor", error);
            Logger.error("SERVICE", error);
            return false;
        }

        if (!PermissionUtils.isTimerReceiverValid(appContext)) {
            String error = GUTimerReceiver.class.getName() + " declaration not provided in AndroidManifest.xml";
            Log.e("WeldaTor", error);
            Logger.error("SERVICE", error);

            return false;
        }

        if (!PermissionUtils.isMotionActivityReceiverValid(appContext)) {
            String error = GUMotionActivityUpdatesReceiver.class.getName() + " declaration not provided in AndroidManifest.xml.";
            Log.e("WeldaTor", error);
            Logger.error("SERVICE", error);

            return false;
        }

        if (!PermissionUtils.isTriggerReceiverValid(appContext)) {
            String error = TriggerReceiver.class.getName() + " declaration not provided in AndroidManifest.xml.";
            Log.e("WeldaTor", error);
            Logger.error("SERVICE", error);
            return false;
        }

        return true;
    }

    /**
     * The first eight permissions are required and the first one missing fails the check;
     * CHANGE_WIFI_STATE only logs a warning.
     */
    private static boolean checkPermissions(Context appContext) {


        // 1. RECEIVE_BOOT_COMPLETED
        if (!PermissionUtils.hasBootCompletedPermission(appContext)) {
            Log.e("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.RECEIVE_BOOT_COMPLETED");
            Logger.error("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.RECEIVE_BOOT_COMPLETED");
            return false;
        }

        // 2. WAKE_LOCK
        if (!PermissionUtils.hasWakeLockPermission(appContext)) {
            Log.e("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.WAKE_LOCK");
            Logger.error("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.WAKE_LOCK");
            return false;
        }

        // 3. ACCESS_FINE_LOCATION
        if (!PermissionUtils.hasFineLocationPermission(appContext)) {
            Log.e("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.ACCESS_FINE_LOCATION");
            Logger.error("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.ACCESS_FINE_LOCATION");
            return false;
        }

        // 4. ACCESS_COARSE_LOCATION
        if (!PermissionUtils.hasCoarseLocationPermission(appContext)) {
            Log.e("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.ACCESS_COARSE_LOCATION");
            Logger.error("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.ACCESS_COARSE_LOCATION");
            return false;
        }

        // 5. ACCESS_NETWORK_STATE
        if (!PermissionUtils.hasNetworkStatePermission(appContext)) {
            Log.e("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.ACCESS_NETWORK_STATE");
            Logger.error("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.ACCESS_NETWORK_STATE");
            return false;
        }

        // 6. INTERNET
        if (!PermissionUtils.hasInternetPermission(appContext)) {
            Log.e("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.INTERNET");
            Logger.error("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.INTERNET");
            return false;
        }

        // 7. ACCESS_WIFI_STATE
        if (!PermissionUtils.hasWifiStatePermission(appContext)) {
            Log.e("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.ACCESS_WIFI_STATE");
            Logger.error("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.ACCESS_WIFI_STATE");
            return false;
        }

        // 8. ACTIVITY_RECOGNITION
        if (!PermissionUtils.hasActivityRecognitionPermission(appContext)) {
            Log.e("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: com.google.android.gms.permission.ACTIVITY_RECOGNITION");
            Logger.error("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: com.google.android.gms.permission.ACTIVITY_RECOGNITION");
            return false;
        }

        // 9. CHANGE_WIFI_STATE is optional, a missing permission only produces a warning
        if (!PermissionUtils.hasChangeWifiStatePermission(appContext)) {
            Log.w("WeldaTor", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.CHANGE_WIFI_STATE.\n WeldaTor will not be able to switch the WiFi on and off to get the location when WiFi is off and WiFi scanning with WiFi off is not allowed");
            Logger.warning("SERVICE", "use-permission tag not provided in AndroidManifest.xml. for permission: android.permission.CHANGE_WIFI_STATE.\n WeldaTor will not be able to switch the WiFi on and off to get the location when WiFi is off and WiFi scanning with WiFi off is not allowed");
        }

        return true;
    }

    /**
     * Registers the activity tracker and relaunch handling on the calling thread, then posts the
     * module start, crash log upload and status check timer to the handler thread.
     */
    private void startServices(final Application application) {

        startupManager.register(application);

        new ManagerRelaunch().onSystemStart(appContext);

        // Runs later on the handler thread; the status check is scheduled after 18000000 ms, which
        // is 5 hours.
        handler.post(new Runnable() {
            @Override
            public void run() {

                mainModule.start();

                CrashLogManager logManager = new CrashLogManager(appContext);

                logManager.uploadPendingLogs();

                // Starts the periodic service status check
                new TimerScheduler(WeldaTorService.this).send(MessageKeys.ELAPSED_TIMER_PERIODIC_SERVICE_STATUS_CHECK,
                        18000000,
                        null);
            }
        });

        // Set right after posting, so isRunning is already true before mainModule.start has run.
        running.set(true);
    }

    boolean isRunning() {
        return running.get();
    }

    double getRandomSeed() {
        return randomSeed;
    }

    Handler getHandler() {
        return handler;
    }

    Looper getLooper() {
        return looper;
    }

    /**
     * Returns true once start is handed on to onStart or to Starter, even when the service is
     * already running; false means the checks failed or the SDK is inactive, both logged.
     */
    boolean start() {

        // Checks service prerequisites
        if (startConditionsMet == null) { // checked not yet
            Logger.info("SERVICE", "starting conditions not checked yet");
            startConditionsMet = canStart();
        }
        if (!startConditionsMet) { // not passed checks yet
            Logger.info("SERVICE", "starting conditions not met");
            return false;
        }

        if (!isSdkActive()) {
            String errorMessage = "The SDK is disabled. To make WeldaTor SDK start, you need to enable it by calling the method WeldaTor.enable()";
            Log.e("WeldaTor", errorMessage);
            return false;
        }

        if (appContext instanceof Application) {
            Logger.debug("SERVICE", "Cast of context to Application success");
            onStart(((Application) appContext));
        } else {
            Logger.debug("SERVICE", "Cast of context to Application fail, use Starter service");
            Starter.start(appContext);
        }

        return true;
    }

    /**
     * The running check makes repeated start calls register the tracker and post the module start
     * only once.
     */
    void onStart(Application app) {
        Logger.info("SERVICE", "OnStart() called");

        if (isRunning()) {
            Logger.debug("SERVICE", "Already running");
            return;
        }

        Logger.debug("SERVICE", "Not running yet");

        startServices(app);
    }

    Context getContext() {
        return this.appContext;
    }


    // ------------------------- Uuid Generation and retrieval ---------------------------------------------

    synchronized String getUuid() {

        // Null until ensureUuid has stored one, for instance while a failed write is still being
        // retried.
        return PreferenceStore.getString("com.weldator.uuid_key");
    }

    synchronized void saveConsentMap(ConsentMap consentMap) {
        PreferenceStore.putString("com.weldator.privacy_consents_map_key", consentMap.toJson());
    }

    /**
     * @return the consent map read from the stored preferences
     */
    synchronized ConsentMap loadConsentMap() {

        // Parsing is left to ConsentMap.parse, including the case where no map is stored and the
        // value is null.
        String value = PreferenceStore.getString("com.weldator.privacy_consents_map_key");

        return ConsentMap.parse(value);
    }

    boolean canRunInBackground() {


        return false;
    }

    /**
     * Whether motion activity is requested: the host app requests the activity recognition
     * permission. Motion activity and its upload start only then.
     */
    boolean isOptedOut() {


        return PermissionUtils.hasActivityRecognitionPermission(this.getContext());
    }

    /**
     * Submission is allowed unless the manifest meta-data com.weldator.disable_aaid_submission
     * reads true.
     */
    boolean isAaidSubmissionAllowed() {

        boolean result = !PermissionUtils.getMetaDataBoolean(this.getContext(), "com.weldator.disable_aaid_submission");
        Logger.debug("SERVICE", "AAID submission status: " + (result ? "enable" : "disable"));
        return result;
    }

    /**
     * The stop callback, if set, is told before anything is torn down.
     */
    void stop() {

        if (!isRunning()) {
            Logger.debug("SERVICE", "stop called: service is not running");
            return;
        }

        Logger.debug("SERVICE", "Service is being stopped");

        if (stopCallback != null) {
            stopCallback.onStop();
        } else {
            Logger.info("SERVICE", "No callback Receiver set");
        }

        shutdown();
    }

    /**
     * Unlike stop, runs whether or not the service is running; it clears the receiver, queued
     * messages and timers before stopping the main module, and clears the running flag last.
     */
    void shutdown() {

        unregisterReceivers();

        if (startupManager != null) {
            startupManager.unregister();
        }

        if (mainModule != null) {
            mainModule.stop();
        }

        running.set(false);
    }

    /**
     * Writing either value makes wasEnabled true from then on, so the mobile key no longer decides
     * isSdkActive.
     */
    void setEnabled(boolean enabled) {

        PreferenceStore.putBoolean("com.weldator.enabled", enabled);

    }

    boolean isEnabled() {

        return PreferenceStore.getBoolean("com.weldator.enabled");
    }

    /**
     * An explicit setting wins over the mobile key: after setEnabled(false) it returns false even
     * with a valid key; if setEnabled was never called, a stored mobile key not flagged as
     * disabled decides.
     */
    boolean isSdkActive() {
        if (wasEnabled()) {
            return isEnabled();
        } else {
            return hasValidMobileKey();
        }
    }

    @Nullable
    Position getLastKnownPosition() {

        // Null when nothing is stored or the stored JSON fails to parse, the latter logged.
        String value = PreferenceStore.getString("com.weldator.tracking.last-detected.v2");

        if (value == null) {
            return null;
        }

        // The current consent map is handed to the factory that parses the stored JSON.
        Position position = new Position.PositionFactory(loadConsentMap()).fromJson(value);

        if (position == null) {
            Logger.error("SERVICE", "getLastKnownLocation; null object while json found in storage");
            return null;
        }

        return position;
    }


    /**
     * Sets an hourly inexact repeating alarm on elapsed real time, first firing one hour from now,
     * that broadcasts ALWAYS_ON to the boot receiver; ELAPSED_REALTIME does not wake a sleeping
     * device.
     */
    private void scheduleAlarm(Context appContext) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        // The intent to be launched by the multiple alarms

        Intent intentLaunchAlarm1 = new Intent(appContext, GUBootEventReceiver.class);

        intentLaunchAlarm1.setAction("weldator.intent.action.ALWAYS_ON");

        // FLAG_IMMUTABLE exists from API 23 on; the fixed request code with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent, so a repeated call replaces the alarm rather than adding a
        // second.
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntentAlarm1 = PendingIntent.getBroadcast(appContext, 7194, intentLaunchAlarm1, flags);

        try {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                    AlarmManager.INTERVAL_HOUR,
                    pendingIntentAlarm1);
        }
        catch (Throwable throwable) {
            Logger.error("SERVICE", "Error occurred during execution of setInexactRepeating(), retry in 3000 seconds");
            // The handler exists by now, as initComponents calls initHandler first; the retry runs
            // 3000 ms later on the handler thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleAlarm(appContext);
                }
            }, 3000); // try again in 3 sec
        }
    }

    /**
     * Processes every message on the service's HandlerThread: holds a wake lock, logs how late the
     * timer fired, then hands the message data to the EventDispatcher.
     */
    private final class MessageHandler extends Handler {

        final EventDispatcher timerProcessor;

        private final WakeLockHolder wakeLock;

        MessageHandler(Looper looper) {
            super(looper);

            // Both are created once per handler, so all messages share one dispatcher and one wake
            // lock holder.
            timerProcessor = new EventDispatcher(WeldaTorService.this);
            wakeLock = new WakeLockHolder(appContext, "com.weldator.wake-lock-main-handler");

        }



        /**
         * Only logs lateness and changes no state. Example: a timer due at 10,000 ms elapsed time,
         * run at 12,000 with a 60,000 ms period, gives delay 2,000 and normDelay about 0.033.
         */
        private void processTimerMessage(Message msg) {

            String typeAlias = msg.getData().getString(MessageKeys.MessageKey.TYPE.name());

            // The message must carry a TYPE string naming a MessageKeys constant; a missing or
            // unknown name makes valueOf throw.
            MessageKeys timerEvent = MessageKeys.valueOf(typeAlias);

            AlarmTimerManager.AlarmTimer timer = timerLayer.getTimer(timerEvent.what());

            // A missing timer ends only this logging step; handleMessage still dispatches the
            // message.
            if (timer == null) {
                Logger.error("TIMER", "null Timer object when processing Message");
                return;
            }

            long delay = SystemClock.elapsedRealtime() - timer.triggerTime;

            // delay relative to the timer period
            double normDelay = (double) delay / timer.delayMillis;

            Logger.info("TIMER", "delay, normDelay: " + delay + " ," + normDelay + ", message type:" + msg.getData().get(MessageKeys.MessageKey.TYPE.name()));

        }

        @Override
        public void handleMessage(Message msg) {

            // The wake lock is acquired before and released after the dispatch, so it spans the
            // whole action.
            Logger.debug("TIMER", "acquiring wakelock: " + wakeLock.acquire() + ", message type:" + msg.getData().get(MessageKeys.MessageKey.TYPE.name()));

            processTimerMessage(msg);

            timerProcessor.handleAction(msg.getData());

            Logger.debug("SERVICE", "releasing wakelock: " + wakeLock.release() + ", message type:" + msg.getData().get(MessageKeys.MessageKey.TYPE.name()));

        }


    }
}
