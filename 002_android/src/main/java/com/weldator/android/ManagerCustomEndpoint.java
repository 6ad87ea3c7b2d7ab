package com.weldator.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.weldator.android.ApiClient.ApiEndpoint;
import com.weldator.android.ApiClient.Block;
import com.weldator.android.ApiClient.ICustomApi;
import com.weldator.android.ApiClient.PositionForCustom;
import com.weldator.android.WeldaTor.CustomEndpoint;
import com.weldator.android.ManagerPositionUpload.PositionListener;
import com.weldator.android.ResourceUploader.CallFactory;
import com.weldator.android.ResourceUploader.ElementExtractor;
import com.weldator.android.ResourceUploader.UploadListener;
import com.weldator.android.ResourceUploader.UploadMethod;
import com.weldator.android.ResourceUploader.UploadResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Manages the custom endpoint configuration and pushing.
 */
class ManagerCustomEndpoint {

    /**
     * Tag shared by this Manager's log lines and the uploader it creates in pushQueuedPositions.
     */
    static final String TAG = "CUSTOM_ENDPOINT";

    /**
     * The service that owns this Manager.
     */
    private final WeldaTorService service;

    /**
     * Id of the timer used by this Manager.
     */
    private final int timerId;

    /**
     * Positions waiting to be forwarded. Enqueued from the position callback and drained by the
     * block upload in pushQueuedPositions.
     */
    private final Queue<Position> queue;

    /**
     * Handler associated with the handlerThread
     */
    private Handler handler;

    /**
     * The Manager's operational state
     */
    private State state = State.STOPPED;

    /**
     * The API client to be used.
     */
    private ApiClient api;

    /**
     * The current custom endpoint. May be null.
     */
    private CustomEndpoint endpoint;

    /**
     * Flag telling whether a push of the position queue is scheduled or not.
     */
    private boolean pushScheduled;

    /**
     * Flag telling there is an ongoing request
     */
    private boolean pushing;

    /**
     * Flag telling whether we are currently listening to new positions or not.
     */
    private boolean listening;

    /**
     * The position listener we register for getting positions to forward to the endpoint.
     */
    private final PositionListener positionListener = new PositionListener() {

        @Override
        public void onPositionPushed(final Position position) {
            ManagerCustomEndpoint.this.onPositionReceived(position);
        }

        @Override
        public void onPositionConfirmed(final Position position) {
            // do nothing, this is not relevant.
        }
    };

    /**
     * The possible states for the Manager.
     */
    private enum State {
        STARTED, STOPPED, PAUSED
    }

    /**
     * Creates a new Manager wrapper.
     *
     * @param service the service which contains all the Managers.
     */
    ManagerCustomEndpoint(WeldaTorService service) {
        this.service = service;
        // One timer id for the Manager's whole lifetime, so every push it schedules goes through
        // the same id.
        this.timerId = service.commonActionLayer.nextWorkerIdValue();
        this.queue = new Queue<Position>("CUSTOM_ENDPOINT", "com.weldator.custom-positions.v1") {

            @Override
            protected TypeToken<LinkedList<Position>> TypeTokenCreation() {
                // Gson needs the full generic type to parse to LinkedList
                return new TypeToken<LinkedList<Position>>() {};
            }

            @Override
            protected boolean preEnqueueing(Position enqueued) {
                return true;
            }
        };

        // The handler must exist before start() or stop() run, because both use it. Hence it is
        // created here and not in startManager.
        createHandler();
    }

    /**
     * Starts the Manager
     */
    private void startManager() {
        // Set before reloadEndpoint. The onConfigurationChanged it posts returns early unless the
        // state is STARTED.
        state = State.STARTED;
        // Picked up on the handler thread at start. pushQueuedPositions does nothing while this is
        // null.
        api = service.mainModule.apiClient;

        // check for custom endpoint
        new EndpointStorage(this).reloadEndpoint();
    }

    /**
     * Creates the handler associated with the thread that is used to listen to position push callbacks and perform
     * the push requests.
     */
    private void createHandler() {
        HandlerThread handlerThread = new HandlerThread("CustomUploader", Process.THREAD_PRIORITY_BACKGROUND);
        CrashHandler.install(service.getContext(), handlerThread);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * Registers the position listener to start getting callbacks when new positions arrive.
     */
    private void registerListener() {
        service.mainModule.positionUpload.addListener(positionListener);
        listening = true;
    }

    /**
     * Unregisters the position listener to stop getting callbacks when positions arrive.
     */
    private void unregisterListener() {
        service.mainModule.positionUpload.removeListener(positionListener);
        listening = false;
    }

    /**
     * This method is called when the Manager is notified that the configuration has changed.
     */
    private void onConfigurationChanged() {
        Logger.debug(TAG, "onConfigurationChanged()");
        // Endpoint changes before start are not lost: they are stored, and startManager reloads
        // them.
        if (state != State.STARTED) {
            Logger.debug(TAG, "Manager not started yet");
            return;
        }

        // With a null endpoint and no listener registered there is nothing to undo.
        if (endpoint != null) {
            // only if the endpoint is not null we can apply the change
            applyEnabledState();
            updateApiBaseUrl();
        } else if (listening) {
            // the custom endpoint has been removed, so we stop
            // listening to positions
            unregisterListener();
        }
    }

    /**
     * Checks the endpoint enabled property and if required, activates or deactivates the Manager.
     */
    private void applyEnabledState() {
        // The listening flag keeps registration idempotent. Enabling twice won't add the listener
        // twice, and disabling twice won't remove it twice.
        if (endpoint.enabled && !listening) {
            Logger.debug(TAG, "activating custom endpoint");
            registerListener();
        } else if (!endpoint.enabled && listening) {
            Logger.debug(TAG, "de-activating custom endpoint");
            unregisterListener();
        }
    }

    /**
     * Updates the current endpoint in the ApiClient.
     */
    private void updateApiBaseUrl() {
        if (api == null) {
            Logger.error(TAG, "null api");
            // just to make sure
            api = service.mainModule.apiClient;
        }
        // Runs on every configuration change, so the CUSTOM base URL follows the endpoint even
        // while it is disabled.
        api.refreshApiWithBaseUrl(ApiClient.ApiEndpoint.CUSTOM,endpoint.getBaseUrl());
    }

    /**
     * Called when a new position is obtained from the ManagerPositionUpload
     *
     * @param position the obtained position
     */
    private void onPositionReceived(Position position) {
        Logger.info(TAG, "Received new position");

        // Enqueue first. An already scheduled push drains the whole queue, so positions arriving
        // in the meantime are sent with it.
        queue.enqueue(position);

        // schedule a push immediately, if there's no other one yet waiting.
        if (pushScheduled) {
            Logger.debug(TAG, "Push already scheduled");
        } else {
            schedulePush(0);
        }
    }

    /**
     * Sets a timer to push the position queue in the defined time.
     *
     * @param millis the time (in milliseconds) that should be waited till the push call is made
     */
    private void schedulePush(int millis) {
        Logger.debug(TAG, "setting push in " + millis + " milliseconds");

        // Stays true until a timer fires with no request in flight or stop() cancels the timer.
        // Until then, new positions add no extra timers.
        pushScheduled = true;
        setTimer(millis, MessageKeys.ELAPSED_TIMER_PUSH_POSITION_TO_CUSTOM, new Runnable() {

            @Override
            public void run() {
                pushQueuedPositions();
            }
        });
    }

    /**
     * Sends the collected positions to the custom endpoint.
     */
    private void pushQueuedPositions() {
        Logger.info(TAG, "Queue of positions to be pushed");

        if (api == null) {
            Logger.error(TAG, "null API");
            return;
        }

        // The request still in flight keeps pushScheduled true and re-checks every 10 s (10000 ms)
        // until onResult clears pushing.
        if (pushing) {
            // retry later while a request is still ongoing
            Logger.warning(TAG, "already pushing");
            schedulePush(10000);
            return;
        } else {
            // mark that the timer has elapsed for the next requests
            pushScheduled = false;
        }

        // pushScheduled is already false here, so the next received position schedules a fresh
        // push.
        if (queue.isEmpty()) {
            Logger.warning(TAG, "Queue is empty");
            return;
        }

        // Without an endpoint there is nowhere to send the queued positions.
        if (endpoint == null) {
            Logger.warning(TAG, "No custom endpoint");
            return;
        }

        // Cleared only by PushResultListener.onResult, whatever the outcome.
        pushing = true;
        new ResourceUploader<>(
            service.getContext(),
            TAG,
            new PositionConverter(this),
            new PositionPusher(this),
            null).upload(UploadMethod.BLOCK, queue, new PushResultListener(), api, false);
    }

    /**
     * Class that converts the Position objects to ApiClient.PositionForCustom objects
     */
    private static class PositionConverter implements ElementExtractor<Position, ApiClient.PositionForCustom> {

        final ManagerCustomEndpoint manager;

        PositionConverter(ManagerCustomEndpoint manager) {
            this.manager = manager;
        }

        /**
         * Reads the Manager's current endpoint at extraction time, so custom data and client id
         * reflect the latest configuration.
         */
        @Override
        public ApiClient.PositionForCustom extract(Position element) {
            JSONObject serializedCustomData = null;

            if (manager.endpoint.serializedCustomData != null) {
                try {
                    // Malformed custom data is logged and null is passed on, so the position is
                    // still converted.
                    serializedCustomData = new JSONObject(manager.endpoint.serializedCustomData);
                } catch (JSONException e) {
                    Logger.error(TAG, "Error while constructing custom data JSONObject: " + e.getMessage());
                }
            }

            return element.extractCustomView(
                manager.api.moduleId,
                manager.endpoint.constructCustomDataForGson(serializedCustomData));
        }
    }

    /**
     * Class that sends the requests to the custom endpoint
     */
    private static class PositionPusher implements CallFactory<PositionForCustom, Void, Void> {

        final ManagerCustomEndpoint manager;

        PositionPusher(ManagerCustomEndpoint manager) {
            this.manager = manager;
        }

        /**
         * Only UploadMethod.BLOCK is used with this factory, so single calls are never built.
         */
        @Override
        public Call<Void> buildCall(PositionForCustom element, ApiClient apiClient) {
            // positions are only uploaded in blocks
            return null;
        }

        @Override
        public Call<Void> buildBlockCall(LinkedList<PositionForCustom> items, ApiClient apiClient) {
            // URL, path, headers and query parameters come from the endpoint as it is when the
            // block is built.
            ICustomApi customApi = (ICustomApi) apiClient.getApiWithBaseUrl(ApiEndpoint.CUSTOM, manager.endpoint.getBaseUrl());
            return customApi.postPositions(
                manager.endpoint.getPath(),
                manager.endpoint.headers,
                manager.endpoint.queryStringParameters,
                new Block<>(items));
        }
    }

    /**
     * Class that handles the resulting push.
     */
    private class PushResultListener implements UploadListener<Position, Void> {

        /**
         * The pushed positions leave the queue, as in UploadQueueManager, and the next push is
         * allowed.
         */
        @Override
        public void onResult(UploadResult<Position, Void> result) {
            Logger.debug(TAG, "result received");
            pushing = false;
            queue.remove(result.pushedElements);
        }
    }

    /**
     * Sets a timer.
     *
     * @param ms the millis that the timer should wait before executing the action
     * @param what event that triggered the action
     * @param runnable the action to be executed when the timer elapses
     */
    private void setTimer(int ms, MessageKeys what, Runnable runnable) {
        Logger.info(TAG, "Setting timer: " + what);
        service.commonActionLayer.postDelayedAction(timerId, ms, what, runnable);
    }

    /**
     * Cancels the timer
     *
     * @param what the MessageKeys of the timer to be deleted.
     */
    private void cancelTimer(MessageKeys what) {
        service.timerLayer.cancelTimer(what.what());
    }

    /**
     * Starts the Manager. Should be called from {@link WeldaTorService}
     */
    void start() {
        Logger.info(TAG, "starting custom endpoint Manager");
        // Posted so that startManager, like every other state change, runs on the CustomUploader
        // thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                startManager();
            }
        });
    }

    /**
     * Stops the Manager. Should be called from {@link WeldaTorService}
     */
    void stop() {
        cancelTimer(MessageKeys.ELAPSED_TIMER_PUSH_POSITION_TO_CUSTOM);
        pushScheduled = false;
        // Drops any start or configuration change still pending on the handler, so none of them
        // runs after stop.
        handler.removeCallbacksAndMessages(null);
        if (listening) {
            unregisterListener();
        }
        state = State.STOPPED;
    }

    /**
     * Persists the custom endpoint as JSON in the preferences under a single fixed key.
     */
    static class EndpointStorage {

        private final ManagerCustomEndpoint manager;

        EndpointStorage(ManagerCustomEndpoint manager) {
            this.manager = manager;
        }

        /**
         * Serializes the input endpoint, and stores it in the preferences
         *
         * @param endpoint the original endpoint
         */
        static void storeEndpoint(CustomEndpoint endpoint) {
            Logger.debug(TAG, "storing endpoint");
            // Any serialization or storage failure is logged by exception class only, and the
            // previous stored value is left as is.
            try {
                PreferenceStore.putString("com.weldator.custom-endpoint.v1",
                        new Gson().toJson((endpoint)));
            } catch (Exception e) {
                Logger.error(TAG, "Error storing endpoint, cause: " + e.getClass().getName());
            }
        }

        /**
         * Clears the currently stored endpoint
         */
        static void clearStoredEndpoint() {
            Logger.debug(TAG, "storing endpoint");
            PreferenceStore.remove("com.weldator.custom-endpoint.v1");
        }

        static CustomEndpoint loadStoredEndpoint() {
            Logger.debug(TAG, "getting stored endpoint");
            String endpointJson = PreferenceStore.getString("com.weldator.custom-endpoint.v1");
            if (endpointJson == null) {
                Logger.debug(TAG, "No custom endpoint found");
                // A null endpoint makes onConfigurationChanged unregister the listener if one is
                // active.
                return null; // nothing stored yet
            } else {
                Logger.debug(TAG, "found: " + endpointJson);
                return new Gson().fromJson(endpointJson, CustomEndpoint.class);
            }
        }

        /**
         * Reloads the stored endpoint, and applies it on the Manager's thread.
         */
        synchronized void reloadEndpoint() {
            // The endpoint is assigned on the caller's thread, but it is applied on the handler
            // thread. synchronized locks only this EndpointStorage instance.
            manager.endpoint = loadStoredEndpoint();
            manager.handler.post(new Runnable() {

                @Override
                public void run() {
                    manager.onConfigurationChanged();
                }
            });
        }
    }
}
