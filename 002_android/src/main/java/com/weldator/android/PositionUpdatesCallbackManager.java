/*
 * Delivers position updates from the upload manager to app-registered tracking listeners on a
 * background handler thread. start() creates that thread, then hooks a PositionUploadListener into
 * the upload manager. That listener's callbacks post runnables which end in onPositionUpdate on
 * this thread. Listener classes are registered per event through a CallbackRegistry, whose
 * CallbackStore persists class names as string sets in PreferenceStore.
 */
package com.weldator.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.Set;

final class PositionUpdatesCallbackManager {

    private final WeldaTorService service;
    /**
     * Null until start() runs. PositionUploadListener posts to it without a null check, so the
     * upload listener must be added only after it is set.
     */
    Handler handler;
    private final CallbackRegistry<WeldaTor.ITrackingListener, PositionCallbackEvent> callbackRegistry;

    /**
     * Each event has its own string set of listener class names, stored under the registration
     * base key plus the event name.
     */
    static class PositionRegistrationHandler implements CallbackRegistry.CallbackStore<PositionCallbackEvent> {

        /**
         * The key is the base key plus the enum name, e.g.
         * "com.weldator.position_updates_registrations.POSITION_UPDATE". An empty set means nothing
         * is registered or the read failed.
         */
        static Set<String> loadRegistrations(PositionCallbackEvent event) {
            return PreferenceStore.getStringSet(PreferenceStore.POSITION_UPDATES_REGISTRATION_BASE_KEY + event.name());
        }

        /**
         * Adding a name already present leaves the set's contents as they were. False means the
         * commit failed or PreferenceStore caught an exception.
         */
        @Override
        public boolean addCallbackEvent(String callbackName, PositionCallbackEvent event) {
            Logger.debug("POSITION_UPDATES_CALLBACK", "storing registration for class " + callbackName
                    + ": " + event);
            if(!PreferenceStore.addToStringSet(PreferenceStore.POSITION_UPDATES_REGISTRATION_BASE_KEY + event.name(),
                    callbackName)) {
                Logger.error("POSITION_UPDATES_CALLBACK", "Error while storing registrations for position updates");
                return false;
            }
            return true;
        }

        /**
         * Removing a name that is absent, or removing from a key never written, still counts as
         * success.
         */
        @Override
        public boolean removeCallbackEvent(String callbackName, PositionCallbackEvent event) {
            Logger.debug("POSITION_UPDATES_CALLBACK", "removing stored registrations for class " + callbackName
                    + ": " + event);
            if(!PreferenceStore.removeFromStringSet(PreferenceStore.POSITION_UPDATES_REGISTRATION_BASE_KEY + event.name(),
                    callbackName)) {
                Logger.error("POSITION_UPDATES_CALLBACK", "Error while removing registrations for position updates");
                return false;
            }
            return true;
        }

        @Override
        public Set<String> getCallbackNames(PositionCallbackEvent event) {
            return loadRegistrations(event);
        }

    }


    PositionUpdatesCallbackManager(WeldaTorService service) {
        this.service = service;
        CallbackRegistry.CallbackStore<PositionCallbackEvent> registrationHandler = new PositionRegistrationHandler();
        this.callbackRegistry = new CallbackRegistry<>(
                "POSITION_UPDATES_CALLBACK", "POSITION_UPDATES_CALLBACK",
                PositionCallbackEvent.class, WeldaTor.ITrackingListener.class, registrationHandler);
    }

    private void startHandlerThread() {
        HandlerThread thread = new HandlerThread("PositionUpdatesCallbackManager", Process.THREAD_PRIORITY_BACKGROUND);
        CrashHandler.install(service.getContext().getApplicationContext(), thread);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // bound to that thread.
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Normally called on the handler thread by the delivery and confirmation runnables. The
     * location model is built once, and the same object goes to every listener. With no registered
     * listeners nothing is sent. Listeners are looked up on each update, so a new registration
     * takes effect from the next position.
     */
    final void onPositionUpdate(Position position) {
        Logger.debug("POSITION_UPDATES_CALLBACK", "onPositionUpdate()");

        WeldaTor.Location location = position.extractAnalyticsModel();

        Set<WeldaTor.ITrackingListener> positionUpdateListeners =
                this.callbackRegistry.getListeners(PositionCallbackEvent.POSITION_UPDATE);

        for(WeldaTor.ITrackingListener listener: positionUpdateListeners) {
            Logger.debug("POSITION_UPDATES_CALLBACK", "sending callback to: " + listener.getClass().getName());
            // Each listener gets the application context rather than the service's own context.
            listener.onNewPositionUpdate(service.getContext().getApplicationContext(), location);
        }
    }

    private void registerPositionListener() {
        ManagerPositionUpload.PositionListener callbacks = new PositionUploadListener(this);
        // Each call adds another PositionUploadListener, so start() prevents a second call through
        // its handler check.
        this.service.mainModule.positionUpload.addListener(callbacks);
    }

    /**
     * The handler thread must exist before the receiver is set, because the receiver's callbacks
     * post to the handler straight away. Both stay across a stop, so a restart starts nothing again.
     */
    void start() {
        if (this.handler != null) return;
        this.startHandlerThread();
        this.registerPositionListener();
    }

    /**
     * Both calls take a listener class rather than an instance and return the registry's result
     * unchanged.
     */
    boolean register(Class<? extends WeldaTor.ITrackingListener> callbackClass, PositionCallbackEvent event) {
        return this.callbackRegistry.register(callbackClass, event);
    }

    boolean unregister(Class<? extends WeldaTor.ITrackingListener> callbackClass, PositionCallbackEvent event) {
        return this.callbackRegistry.unregister(callbackClass, event);
    }

    enum PositionCallbackEvent {
        POSITION_UPDATE
    }

}
