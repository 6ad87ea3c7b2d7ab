/*
 * Copies each position that the main position uploader pushes into a separate queue, and uploads
 * that queue in blocks to a custom endpoint whose settings are stored as JSON in the key-value
 * store. start posts startManager to a background handler thread, and startManager loads the
 * stored endpoint. onConfigurationChanged then registers or removes the uploader listener
 * according to the endpoint's enabled flag, and points the CUSTOM API at the endpoint's base URL.
 * Incoming positions schedule a push through the service timers. The pushing and pushScheduled
 * flags keep at most one upload in flight and at most one timer pending. stop cancels the timer,
 * drops posted work and detaches the listener.
 */
package com.weldator.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/*
This is a wrapper manager that manages a custom endpoint through callbacks.

The information about the endpoint is loaded from the stored configuration.

We assume here that the custom endpoint is just an endpoint like any other one.
 */
class ManagerCustomEndpoint {
    /**
     * startManager sets STARTED and stop sets STOPPED, and onConfigurationChanged does nothing
     * unless the state is STARTED.
     */
    private enum State {STARTED, STOPPED, PAUSED}

    private final WeldaTorService service;
    /**
     * The owner id from service.timers goes with every schedule call, so the timers made here are
     * grouped under this manager.
     */
    private final int ownerId;
    /**
     * Bound to the CustomUploader thread's looper: start posts startManager here, reloadEndpoint
     * posts configuration changes here, and stop clears every pending message.
     */
    private Handler handler;
    private final ManagerPositionUpload.PositionUploadListener positionListener;
    private State state = State.STOPPED;
    /**
     * Null when nothing is stored; the push path, the converter and the call factory all read it,
     * and a push returns early while it is null.
     */
    private WeldaTor.CustomEndpoint endpoint;
    /**
     * registered tracks the uploader listener; pushing is true while an upload is in flight;
     * pushScheduled is true from schedulePush until a push actually runs or stop() cancels it.
     */
    private boolean registered, pushing, pushScheduled;
    private ApiClient apiClient;
    private final Queue<Position> positionQueue;

    ManagerCustomEndpoint(WeldaTorService service) {
        this.service = service;
        this.ownerId = service.timers.newOwnerId();

        positionQueue = new Queue<Position>("CUSTOM_ENDPOINT","com.weldator.custom-positions.v1") {
            @Override
            protected boolean preEnqueueing(Position newPosition) {
                return true;
            }

            @Override
            protected TypeToken<LinkedList<Position>> TypeTokenCreation() {
                return new TypeToken<LinkedList<Position>>(){};
            }
        };

        // Forwarding pushes to onPositionEnqueued queues here every position the main uploader
        // sends while registered; confirmations carry nothing this manager needs.
        positionListener = new ManagerPositionUpload.PositionUploadListener() {

            @Override
            public void onPositionPushed(Position pushed) {
                onPositionEnqueued(pushed);
            }

            @Override
            public void onPositionConfirmed(Position confirmed) {
                //just ignore it
            }
        };

        // Starting the thread in the constructor makes handler non-null before start or stop can
        // post to it or clear it.
        startHandlerThread();
    }

    private void startManager() {
        // STARTED is set before the reload posts onConfigurationChanged, so that call passes its
        // state check.
        state = State.STARTED;
        apiClient = service.components.apiClient;
        new EndpointStore(this).reloadEndpoint();
    }

    private void startHandlerThread() {
        HandlerThread ht = new HandlerThread("CustomUploader", Process.THREAD_PRIORITY_BACKGROUND);
        LifecycleBinder.bind(service.getContext(), ht);

        ht.start();
        // HandlerThread.getLooper waits until the started thread has created its looper, so the
        // Handler is never built on a null looper.
        Looper looper = ht.getLooper();
        this.handler = new Handler(looper);
    }

    private void registerPositionListener() {
        service.components.positionUploader.addListener(positionListener);
        registered = true;
    }

    private void unregisterPositionListener() {
        service.components.positionUploader.removeListener(positionListener);
        registered = false;
    }

    private void onConfigurationChanged() {
        Logger.debug("CUSTOM_ENDPOINT","onConfigurationChanged()");

        if (state != State.STARTED) {
            Logger.debug("CUSTOM_ENDPOINT", "Manager not started yet");
        } else {
            // With no stored endpoint the listener is removed so positions stop collecting; with
            // one, registration follows its enabled flag and the CUSTOM API is rebuilt for its
            // base URL.
            if (endpoint != null) {
                applyEndpointState();
                updateApiClient();
            } else if(registered){
                unregisterPositionListener();
            }
        }
    }

    private void applyEndpointState() {
        boolean activationNeeded;
        // Registration changes only when enabled and registered disagree, so repeated
        // configuration changes never add the listener twice or remove it when absent.
        if((activationNeeded = endpoint.enabled) && ! registered) {
            Logger.debug("CUSTOM_ENDPOINT","activating custom endpoint");
            registerPositionListener();
        } else if(! activationNeeded && registered){
            Logger.debug("CUSTOM_ENDPOINT","de-activating custom endpoint");
            unregisterPositionListener();
        }
    }

    private void updateApiClient(){
        // Falls back to the service client when this runs before startManager has stored one.
        if(apiClient == null){
            Logger.error("CUSTOM_ENDPOINT","null api");
            apiClient = service.components.apiClient;
        }
        apiClient.refreshApiWithBaseUrl(ApiClient.ApiEndpoint.CUSTOM, endpoint.getBaseUrl());
    }

    private void onPositionEnqueued(Position position) {
        Logger.info("CUSTOM_ENDPOINT", "Received new position");
        // The position is queued before the scheduling check, so a push that is already pending
        // also uploads it.
        positionQueue.enqueue(position);

        // Only the first position after a push schedules a new one; for example, three positions
        // arriving before the timer fires share a single upload.
        if(pushScheduled){
            Logger.debug("CUSTOM_ENDPOINT","Push already scheduled");
            return;
        }
        schedulePush(0);
    }

    private void schedulePush(int timeToWait) {
        Logger.debug("CUSTOM_ENDPOINT","setting push in " + timeToWait+" milliseconds");
        // The flag is set before the timer is registered, so a position arriving meanwhile does
        // not schedule a second push.
        pushScheduled = true;
        setTimer(timeToWait, PushMessage.ELAPSED_TIMER_PUSH_POSITION_TO_CUSTOM, new Runnable() {
            @Override
            public void run() {
                pushQueuedPositions();
            }
        });
    }

    private void pushQueuedPositions() {
        Logger.info("CUSTOM_ENDPOINT","Queue of positions to be pushed");
        if(apiClient == null){
            Logger.error("CUSTOM_ENDPOINT","null API");
            return;
        }
        // While an upload is in flight the push is retried in 10000 ms, and pushScheduled stays
        // true so new positions don't add timers in the meantime.
        if (pushing) {
            Logger.warn("CUSTOM_ENDPOINT", "already pushing");
            schedulePush(10000);
            return;
        }

        // Cleared only after the in-flight check, so the next enqueued position can schedule a
        // fresh push even if this one returns early below.
        pushScheduled = false;

        if(positionQueue.isEmpty()){
            Logger.warn("CUSTOM_ENDPOINT","Queue is empty");
            return;
        }

        // Without an endpoint there is nowhere to send the queued positions.
        if (endpoint == null) {
            Logger.warn("CUSTOM_ENDPOINT", "No custom endpoint");
            return;
        }

        // Set before the upload starts and cleared only by UploadListener.onResult; pushes that
        // fire in between back off by 10 seconds.
        pushing = true;

        BatchUploader<Position, ApiClient.PositionForCustom, Void, Void> uploader = new BatchUploader<>(service.getContext(), "CUSTOM_ENDPOINT", new PositionConverter(this), new UploadCallFactory(this), null);
        // Uploads in BLOCK mode: each queued Position goes through PositionConverter, and
        // UploadCallFactory builds the request that sends the batch.
        uploader.upload(BatchUploader.UploadMode.BLOCK, positionQueue, new UploadListener(), apiClient, false);
    }

    private void cancelTimer(PushMessage pm){
        // Cancelling goes through service.messageHandler by the message's what() code, while
        // scheduling goes through service.timers with the owner id.
        service.messageHandler.cancel(pm.what());
    }

    private void setTimer(int interval, PushMessage pm, Runnable r) {
        Logger.info("CUSTOM_ENDPOINT", "Setting timer: " + pm);
        service.timers.schedule(ownerId, interval, pm, r);
    }

    void start() {
        Logger.info("CUSTOM_ENDPOINT", "starting custom endpoint Manager");
        // Posting keeps startManager, and the onConfigurationChanged it triggers, on the
        // CustomUploader thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startManager();
            }
        });
    }

    void stop() {
        // Cancelling the timer and clearing the flag together let the next position after a
        // restart schedule a push.
        cancelTimer(PushMessage.ELAPSED_TIMER_PUSH_POSITION_TO_CUSTOM);
        pushScheduled = false;

        // Removes every posted task, including a start or configuration change that has not run
        // yet; pushing is left as is, so an upload in flight still clears it through
        // UploadListener.
        handler.removeCallbacksAndMessages(null);

        if(registered){
            unregisterPositionListener();
        }

        state = State.STOPPED;
    }

    static class EndpointStore{
        private final ManagerCustomEndpoint manager;

        EndpointStore(ManagerCustomEndpoint mng){
            manager = mng;
        }

        static void storeEndpoint(WeldaTor.CustomEndpoint endpoint) {
            Logger.debug("CUSTOM_ENDPOINT", "storing endpoint");
            try {
                // A serialization or storage failure is logged by exception class name only and
                // not rethrown, so callers never see it.
                KeyValueStore.put("com.weldator.custom-endpoint.v1", new Gson().toJson(endpoint));
            } catch (Exception e) {
                Logger.error("CUSTOM_ENDPOINT", "Error storing endpoint, cause: " + e.getClass().getName());
            }
        }

        static void clearStoredEndpoint() {
            Logger.debug("CUSTOM_ENDPOINT", "storing endpoint");
            // A later reload then sets endpoint to null, and onConfigurationChanged removes the
            // listener.
            KeyValueStore.remove("com.weldator.custom-endpoint.v1");
        }

        static WeldaTor.CustomEndpoint loadStoredEndpoint() {
            Logger.debug("CUSTOM_ENDPOINT", "getting stored endpoint");
            String custom = KeyValueStore.get("com.weldator.custom-endpoint.v1");
            if (custom == null) {
                Logger.debug("CUSTOM_ENDPOINT", "No custom endpoint found");
                return null;
            }
            // the stored endpoint may carry credentials in its headers, so its content is not logged
            Logger.debug("CUSTOM_ENDPOINT", "found stored endpoint");
            return new Gson().fromJson(custom, WeldaTor.CustomEndpoint.class);
        }

        synchronized void reloadEndpoint(){
            // The endpoint is replaced on the calling thread, and only the reaction to the change
            // is posted to the handler thread.
            manager.endpoint = loadStoredEndpoint();
            manager.handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.onConfigurationChanged();
                }
            });
        }
    }

    private static class PositionConverter implements BatchUploader.ElementConverter<Position, ApiClient.PositionForCustom>{
        final ManagerCustomEndpoint manager;

        PositionConverter(ManagerCustomEndpoint mng) {
            manager = mng;
        }

        @Override
        public ApiClient.PositionForCustom convert(Position enqueued) {
            JSONObject customData = null;
            // The custom data is parsed again for every position; malformed JSON is logged and
            // null is passed to constructCustomDataForGson.
            if(manager.endpoint.serializedCustomData != null){
                try {
                    customData = new JSONObject(manager.endpoint.serializedCustomData);
                } catch (JSONException e) {
                    Logger.error("CUSTOM_ENDPOINT","Error while constructing custom data JSONObject: "+e.getMessage());
                }
            }

            ApiClient.CustomData constructed = manager.endpoint.constructCustomDataForGson(customData);

            // The module id comes from the manager's apiClient, which startManager sets.
            return enqueued.extractCustomView(manager.apiClient.moduleId, constructed);
        }
    }

    private static class UploadCallFactory implements BatchUploader.QueueBatchStrategy<ApiClient.PositionForCustom, Void, Void>{
        final ManagerCustomEndpoint manager;

        UploadCallFactory(ManagerCustomEndpoint mng){
            manager = mng;
        }

        @Override
        public Call<Void> createSingleCall(ApiClient.PositionForCustom element, ApiClient apiClient) {
            return null;
        }

        @Override
        public Call<Void> createUploadCall(LinkedList<ApiClient.PositionForCustom> batch, ApiClient apiClient) {
            // The CUSTOM API is built from the current endpoint's base URL on each call, so an
            // endpoint change applies to the next batch.
            ApiClient.ICustomApi api = apiClient.getApiWithBaseUrl(ApiClient.ApiEndpoint.CUSTOM, manager.endpoint.getBaseUrl());

            // The whole batch goes in one Block body to the endpoint's path, with its stored
            // headers and query parameters.
            return api.postPositions(manager.endpoint.getPath(),
                                     manager.endpoint.headers,
                                     manager.endpoint.queryStringParameters,
                                     new ApiClient.Block<>(batch));
        }
    }

    private class UploadListener implements BatchUploader.UploadResultListener<Position,Void>{
        final ManagerCustomEndpoint manager = ManagerCustomEndpoint.this;

        @Override
        public void onResult(BatchUploader.UploadResult<Position, Void> result) {
            Logger.debug("CUSTOM_ENDPOINT", "result received");
            // Only the in-flight flag is cleared, whatever the result, and no push is scheduled
            // here, so positions still queued wait for the next incoming position to schedule one.
            manager.pushing = false;
        }
    }
}
