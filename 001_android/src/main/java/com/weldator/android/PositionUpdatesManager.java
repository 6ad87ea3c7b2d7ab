/*
 * Delivers position updates to tracking listeners whose registrations are persisted per event.
 * start creates a background handler thread and registers a PositionUploadListener with the upload
 * manager; its callbacks post tasks to handler, which call onPositionUpdate on that thread.
 * onPositionUpdate converts the Position to a WeldaTor.Location and passes it, with the
 * application context, to each callback the registry returns for POSITION_UPDATE. Registrations
 * are stored through PositionRegistrationStore as class-name sets in KeyValueStore.
 */
package com.weldator.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.weldator.android.WeldaTor.ITrackingListener;

import java.util.Set;

/**
 * Class used to handle callbacks that need to be called every time a position update takes place.
 * The manager handles registration of the callbacks and stores the registrations persistently.
 */
final class PositionUpdatesManager {

    /**
     * Package-visible so PositionUploadListener logs under the same tag.
     */
    static final String LOG_TAG = "POSITION_UPDATES_CALLBACK";

    /**
     * Completed by the event name: POSITION_UPDATE gives the key
     * com.weldator.position_updates_registrations.POSITION_UPDATE.
     */
    private static final String KEY_POSITION_UPDATES_REGISTERED_CALLBACKS = "com.weldator.position_updates_registrations.";

    /**
     * Enum encapsulating all the possible events that the manager can send to clients.
     */
    enum PositionEvent {
        POSITION_UPDATE
    }

    private final WeldaTorService service;

    /**
     * Callback registry object used to register {@link ITrackingListener}s defined for position updates events.
     */
    private final CallbackRegistry<ITrackingListener, PositionUpdatesManager.PositionEvent> callbackRegistry;

    PositionUpdatesManager(WeldaTorService service) {
        this.service = service;
        // The PositionRegistrationStore below is the policy handed to the registry, backing
        // registrations with KeyValueStore.
        final CallbackPolicy<PositionEvent> policy = new PositionRegistrationStore();
        callbackRegistry = new CallbackRegistry<>(LOG_TAG, LOG_TAG, PositionEvent.class, ITrackingListener.class, policy);
    }

    private void startThread() {
        // The handler is built on this thread's looper, so every task posted by
        // PositionUploadListener runs here at background priority rather than on the caller's
        // thread.
        final HandlerThread handlerThread = new HandlerThread("PositionUpdatesCallbackManager", Process.THREAD_PRIORITY_BACKGROUND);
        // bind thread to lifecycle
        LifecycleBinder.bind(service.getContext().getApplicationContext(), handlerThread);
        // start thread running loop
        handlerThread.start();
        // init handler
        handler = new Handler(handlerThread.getLooper());
    }

    final void onPositionUpdate(Position position) {
        Logger.debug(LOG_TAG, "onPositionUpdate()");
        // Extracted once; the same Location object goes to every listener.
        final WeldaTor.Location location = position.extractAnalyticsModel();

        for (ITrackingListener listener : callbackRegistry.getCallbacks(PositionEvent.POSITION_UPDATE)) {
            Logger.debug(LOG_TAG, "sending callback to: " + listener.getClass().getName());
            listener.onNewPositionUpdate(service.getContext().getApplicationContext(), location);
        }
    }

    // handler where upload listener callback are received
    Handler handler;

    private void startUploadListener() {
        service.components.positionUploadManager.registerListener(new PositionUploadListener(this));
    }

    /**
     * Order matters: the handler must exist before the upload listener is registered, because its
     * callbacks post straight to manager.handler.
     */
    void start() {
        // start thread
        startThread();
        // start listener where upload callback get delivered
        startUploadListener();
    }

    /**
     * Registrations are by listener class, not instance; the registry's result is returned as is.
     */
    boolean unregisterCallback(Class<? extends ITrackingListener> clazz, PositionEvent event) {
        return callbackRegistry.unregister(clazz, event);
    }

    boolean registerCallback(Class<? extends ITrackingListener> clazz, PositionEvent event) {
        return callbackRegistry.register(clazz, event);
    }

    static class PositionRegistrationStore implements CallbackPolicy<PositionUpdatesManager.PositionEvent> {

        /**
         * Reads the same key that getCallbackNamesFor reads.
         */
        static Set<String> loadRegistrations(PositionEvent event) {
            return KeyValueStore.getStringSet(KEY_POSITION_UPDATES_REGISTERED_CALLBACKS + event.name());
        }

        @Override
        public boolean storeRegistration(String name, PositionEvent event) {
            Logger.debug(LOG_TAG, "storing registration for class " + name + ": " + event);
            // A false result is logged and returned to the registry.
            boolean ok = KeyValueStore.addToStringSet(KEY_POSITION_UPDATES_REGISTERED_CALLBACKS + event.name(), name);
            if (!ok) {
                Logger.error(LOG_TAG, "Error while storing registrations for position updates");
            }
            return ok;
        }

        @Override
        public boolean removeRegistration(String name, PositionEvent event) {
            Logger.debug(LOG_TAG, "removing stored registrations for class " + name + ": " + event);
            boolean ok = KeyValueStore.removeFromStringSet(KEY_POSITION_UPDATES_REGISTERED_CALLBACKS + event.name(), name);
            if (!ok) {
                Logger.error(LOG_TAG, "Error while removing registrations for position updates");
            }
            return ok;
        }

        @Override
        public Set<String> getCallbackNamesFor(PositionUpdatesManager.PositionEvent event) {
            return KeyValueStore.getStringSet(KEY_POSITION_UPDATES_REGISTERED_CALLBACKS + event.name());
        }

    }

}
