package com.weldator.android;

import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.weldator.android.ApiClient.Block;
import com.weldator.android.ApiClient.IOperationsApi;
import com.weldator.android.MovementStateController.ProcessResult;
import com.weldator.android.MovementStateController.ProcessResult.Task.TaskType;
import com.weldator.android.ResourceUploader.CallFactory;
import com.weldator.android.ResourceUploader.ElementExtractor;
import com.weldator.android.ResourceUploader.UploadMethod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;

import retrofit2.Call;

/**
 * This Manager receives positions from tracking, hands them to the push and confirmation queues, broadcasts them and
 * notifies the registered listeners.
 */
class ManagerPositionUpload {

    /**
     * The availlable states of the Manager
     */
    private enum State {
        STARTED, STOPPED,
    }

    /**
     * Provides callback methods used by the {@link ManagerPositionUpload} when a Position has been pushed or confirmed.
     */
    interface PositionListener {

        /**
         * Called when a position has been pushed.
         *
         * @param position the pushed position.
         */
        void onPositionPushed(Position position);

        /**
         * Called when a position has been confirmed.
         *
         * @param position the confirmed position.
         */
        void onPositionConfirmed(Position position);
    }

    /**
     * Pushes go up in blocks through the push view, and confirmations go up one at a time through
     * the confirmation view.
     */
    private static final class OperationsConverter implements ElementExtractor<Position, ApiClient.PositionModel> {

        @Override
        public ApiClient.PositionModel extract(Position element) {
            return element.extractOperationsView();
        }
    }

    private static final class ConfirmationConverter implements ElementExtractor<Position, ApiClient.PositionModel> {

        @Override
        public ApiClient.PositionModel extract(Position element) {
            return element.extractConfirmationView();
        }
    }

    private static final class PushPusher implements CallFactory<ApiClient.PositionModel, ApiClient.PositionModel, Block<ApiClient.PositionModel>> {

        @Override
        public Call<ApiClient.PositionModel> buildCall(
            ApiClient.PositionModel element, ApiClient apiClient) {
            // pushes are only uploaded in blocks
            return null;
        }

        @Override
        public Call<Block<ApiClient.PositionModel>> buildBlockCall(
            LinkedList<ApiClient.PositionModel> items, ApiClient apiClient) {
            IOperationsApi ops = (IOperationsApi) apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS);
            return ops.postPositions(apiClient.moduleId, new Block<>(items));
        }
    }

    private static final class ConfirmationPusher
        implements CallFactory<ApiClient.PositionModel, ApiClient.PositionModel, Block<ApiClient.PositionModel>> {

        @Override
        public Call<ApiClient.PositionModel> buildCall(ApiClient.PositionModel element, ApiClient apiClient) {
            IOperationsApi ops = (IOperationsApi) apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS);
            // The confirmation URL is keyed by the position id. The confirm queue rejects
            // positions without one.
            return ops.confirmPosition(element, apiClient.moduleId, element.getId());
        }

        @Override
        public Call<Block<ApiClient.PositionModel>> buildBlockCall(
            LinkedList<ApiClient.PositionModel> items, ApiClient apiClient) {
            // confirmations are only uploaded one at a time
            return null;
        }
    }

    /**
     * The service that owns this Manager.
     */
    private final WeldaTorService service;

    /**
     * The manager's state
     */
    private State state = State.STOPPED;

    /**
     * Callback registered with the tracking manager while started.
     */
    private PositionCallback listenerCallback;

    private final MovementStateControllerResultHandler resultHandler;

    /**
     * Holds all the receivers currently registered
     */
    private final ReceiverRegistry<PositionListener> listeners = new ReceiverRegistry<PositionListener>();

    private final IQueueHandler<Position, ApiClient.PositionModel> pushQueueManager;

    private final IQueueHandler<Position, ApiClient.PositionModel> confirmQueueManager;

    private final MovementStateController movementController;

    private final PersistentObjectsHandler.PersistentObjectHandler<Position> lastVisitStore;

    Handler handler;

    /**
     * Creates the Manager. Note that this does not start the Manager. To do that use the {@link
     * WeldaTorService}'s interface.
     */
    ManagerPositionUpload(final WeldaTorService service) {
        this.service = service;
        // Holds the most recently confirmed position (the open visit) until a later push ends it.
        lastVisitStore = new PersistentObjectsHandler.PersistentObjectHandler<>(new TypeToken<Position>() {}, "com.weldator.position.last_visit.v1");
        movementController = new MovementStateController(service);

        // Push queue. Feeds block uploads handled by pushQueueManager.
        final Queue<Position> pushQueue = new Queue<Position>("POSITION_UPLOADER-PUSH",
                "com.weldator.position.push_queue.v3",
                500
        ) {

            @Override
            protected boolean preEnqueueing(Position enqueued) {
                return true;
            }

            @Override
            protected TypeToken<LinkedList<Position>> TypeTokenCreation() {
                // Gson needs the full generic type to parse to LinkedList
                return new TypeToken<LinkedList<Position>>() {};
            }
        };

        pushQueueManager = new UploadQueueManager<>(
            "POSITION_UPLOADER-PUSH",
            service.getContext(),
            service.getLooper(),
            service.startupManager,
            pushQueue,
            new TimerScheduler(service),
            MessageKeys.ELAPSED_TIMER_UPLOAD_POSITIONS,
            UploadMethod.BLOCK,
            new PushPusher(),
            new OperationsConverter()
        );

        // Confirm queue. Feeds single uploads, one request per position.
        final Queue<Position> confirmQueue = new Queue<Position>(
            "POSITION_UPLOADER-CONFIRM",
            "com.weldator.position.confirm_queue.v3",
            1
        ) {

            @Override

            protected boolean preEnqueueing(final Position element) {
                Logger.debug(logTag, "enqueueing for confirmation");
                // A position without an id can't be confirmed, so it is refused instead of queued.
                if (element.getId() == null) {
                    Logger.error(logTag,"null ID when enqueuing Position");
                    return false;
                }

                return true;
            }

            @Override
            protected TypeToken<LinkedList<Position>> TypeTokenCreation() {
                return new TypeToken<LinkedList<Position>>() {};
            }
        };

        confirmQueueManager =
            new UploadQueueManager<>(
            "POSITION_UPLOADER-CONFIRM",
                service.getContext(),
                service.getLooper(),
                service.startupManager,
                confirmQueue,
                new TimerScheduler(service),
                MessageKeys.ELAPSED_TIMER_UPLOAD_POSITIONS,
                UploadMethod.SINGLE,
                new ConfirmationPusher(),
                new ConfirmationConverter());

        // Routes controller results into the two queue managers.
        resultHandler = new MovementStateControllerResultHandler(service, pushQueueManager, confirmQueueManager);
    }

    /**
     * Processes a position received from tracking: hands the result to the queues, notifies listeners, sends
     * broadcasts and keeps track of the last visit.
     *
     * @param position the position that was received
     */
    void handlePosition(Position position) {
        Logger.info(ManagerPositionUpload.TAG, "\nPosition received: " + position.toString());

        // The movement controller decides which positions become push or confirmation tasks.
        ProcessResult result = movementController.processPosition(position);

        // Queues are filled before listeners and broadcasts run. The visit bookkeeping comes last.
        resultHandler.handleResult(result);

        dispatchTasks(result);
        sendBroadcasts(result);
        persistVisits(result);
    }

    private void dispatchTasks(ProcessResult result) {
        for (ProcessResult.Task task : result.getTasks()) {

            // valueOf throws on a type name that has no TaskType constant. Task types other than
            // CONFIRMATION and PUSH are ignored below.
            ProcessResult.Task.TaskType type = TaskType.valueOf(task.type);

            switch (type) {
                case CONFIRMATION:
                    notifyListeners(task.position, true);
                    break;
                case PUSH:
                    notifyListeners(task.position, false);
                    break;
            }
        }
    }

    private void sendBroadcasts(ProcessResult result) {
        // One Intent is reused for all tasks. Each iteration overwrites the position extra and the
        // action before sending.
        Intent intent = new Intent();

        for (ProcessResult.Task task : result.getTasks()) {

            // common intent content first.
            intent.putExtra("com.weldator.intent.extra.position", new Gson().toJson(task.position));

            // now specifics to each action.
            TaskType type = TaskType.valueOf(task.type);
            switch (type) {
                case CONFIRMATION:
                    intent.setAction("com.weldator.intent.action.position_reception_confirmation");
                    // Limits delivery to the host app's own package.
                    intent.setPackage(service.getContext().getPackageName());
                    service.getContext().sendBroadcast(intent);
                    break;
                case PUSH:
                    intent.setAction("com.weldator.intent.action.position_reception_push");
                    intent.setPackage(service.getContext().getPackageName());
                    service.getContext().sendBroadcast(intent);
                    break;
            }

        }
    }

    private void persistVisits(ProcessResult result) {
        for (ProcessResult.Task task : result.getTasks()) {

            Position pos = task.position;
            // Re-read for every task, so a CONFIRMED earlier in the same result is the visit a
            // later PUSHED ends.
            Position lastVisit = lastVisitStore.get();
            TaskType type = TaskType.valueOf(task.type);

            switch (type) {

                case CONFIRMATION:
                    // Only a strictly newer confirmation replaces the stored visit. Example:
                    // stored confirmedAt 1000, incoming 900 or 1000, the stored one is kept.
                    if (lastVisit != null && pos.confirmedAt <= lastVisit.confirmedAt) {
                        break;
                    }

                    lastVisitStore.set(pos);
                    break;
                case PUSH:
                    // With no open visit, a push has nothing to end.
                    if (lastVisit == null) {
                        break;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("com.weldator.intent.extra.position", new Gson().toJson(lastVisit));
                    intent.setAction("com.weldator.intent.action.position_reception_visit_end");
                    intent.setPackage(service.getContext().getPackageName());
                    service.getContext().sendBroadcast(intent);
                    // Cleared after the broadcast, so each visit gets at most one visit_end.
                    lastVisitStore.clear();
                    break;
            }

        }
    }

    /**
     * Sends the new position to its listeners
     *
     * @param position the new position
     * @param confirmOnly {@code true} to skip the push callback
     */
    private void notifyListeners(@NonNull final Position position, final boolean confirmOnly) {
        Logger.info(TAG, "...Sending callbacks");
        for (final PositionListener listener : listeners.getReceivers()) {
            // CONFIRMED tasks skip the push callback; PUSHED tasks get it.
            if (!confirmOnly) {
                Logger.debug(TAG, "Sending push callback");
                listeners.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPositionPushed(position);
                    }
                }, listener);
            }

            // Independent of confirmOnly: a pushed position whose confirmedAt and detectedAt
            // differ gets both callbacks.
            if (position.confirmedAt != position.detectedAt) {
                Logger.debug(TAG, "Sending confirmation callback");

                listeners.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPositionConfirmed(position);
                    }
                }, listener);
            }
        }
    }

    void onPositionsToBeUploaded() {
        Logger.debug(TAG, "onPositionsToBeUploaded() called");
        resultHandler.onPositionsToBeUploaded();
    }

    // ------------------------
    // fields
    // ------------------------

    private static final String TAG = "POSITION_UPLOAD";

    /**
     * Starts the Manager. Should be called from {@link WeldaTorService}.
     *
     * @param api the {@link ApiClient} to be used for uploading positions.
     */
    void start(@NonNull final ApiClient api) {

        // A second start would register another tracking callback and replace the handler, so it
        // is refused.
        if (isStarted()) {
            Logger.error(ManagerPositionUpload.TAG, "Called start when state is STARTED");
            return;
        }

        state = State.STARTED;
        // Binds to the Looper of the thread calling start, which must have one. Every tracked
        // position is handled on that thread.
        handler = new Handler();

        listenerCallback = new TrackingListener(this);
        service.mainModule.activityStore.setPositionListener(listenerCallback);

        resultHandler.start(api);
    }

    /**
     * Stops the Manager. Should be called from {@link WeldaTorService}.
     */
    void stop() {
        if (!isStarted()) {
            Logger.warning(ManagerPositionUpload.TAG, "Called stop when state is STOPPED");
            return;
        }

        // Only tracking is detached. Queue uploads keep running until clearQueues stops them.
        state = State.STOPPED;
        if (listenerCallback != null) {
            service.mainModule.activityStore.removePositionListener(listenerCallback);
        }

    }

    /**
     * Tells if the Manager is in a running state or not.
     *
     * @return {@code true} if the Manager is running, {@code false} otherwise.
     */
    public boolean isStarted() {
        return state == State.STARTED;
    }

    /**
     * Resets the movement controller, clears the last visit and propagates this call to the queues.
     */
    void clearQueues() {
        movementController.reset();
        // The stored visit is dropped without a visit_end broadcast.
        lastVisitStore.clear();

        pushQueueManager.stopUpload();
        confirmQueueManager.stopUpload();
    }

    /**
     * Returns the last position accepted by the movement controller.
     *
     * @return the last accepted position
     */
    Position getLastPosition() {
        return movementController.getLastAccepted();
    }

    LinkedList<Position> getPushQueue() {
        return pushQueueManager.getQueue();
    }

    LinkedList<Position> getConfirmQueue() {
        return confirmQueueManager.getQueue();
    }

    /**
     * This should be called with new rate profiles to be applied to the push requests.
     *
     * @param profile the profile to be applied
     */
    void setPushRateProfile(RateSpec profile) {
        // Removed support for this call.
        Logger.debug(TAG, "setPushRateProfile no longer supported");
    }

    /**
     * This should be called with new rate profiles to be applied to the confirmation requests.
     *
     * @param profile the profile to be applied
     */
    void setConfirmationRateProfile(RateSpec profile) {
        // Removed support for this call.
        Logger.debug(TAG, "setConfirmationRateProfile no longer supported");

    }

    //
    // Listeners
    //

    /**
     * Adds a listener to be called when a position has been pushed or confirmed. The provided listener should be
     * managed by its owner, i.e. to avoid memory leaks it should be removed as a listener when it's no longer needed.
     *
     * @param listener the listener to be set
     */
    void addListener(PositionListener listener) {
        Logger.info(TAG, "Setting listener");
        // The listener is called only for positions dispatched after it is added.
        listeners.addReceiver(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener to be removed
     */
    void removeListener(PositionListener listener) {
        Logger.info(TAG, "removing listener");
        listeners.removeReceiver(listener);
    }
}
