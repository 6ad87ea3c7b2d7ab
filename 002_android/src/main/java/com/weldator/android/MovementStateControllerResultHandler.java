/*
 * Takes the task lists from a MovementStateController result, stores them in a persisted task
 * queue, and turns each task into an entry on a push queue for new positions or a confirmation
 * queue for patches of positions already uploaded. handleResult, start and onPositionsToBeUploaded
 * all lead to processAndUpload, which drains the task queue and then asks PositionUploadEvaluator
 * and the stored consent map whether to act on the queues. The queues report back through
 * ResultUploadListener: onUploadStarted sets uploadOngoing, which blocks further processing, and
 * onUploadCompleted clears it, persists the newest server-confirmed position and, on success, runs
 * processAndUpload again. Each new task is checked against the newest known position, taken from
 * the queue tails or the persisted last uploaded one.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Handles the result of MovementStateController process.
 */
class MovementStateControllerResultHandler {
    /**
     * Tasks waiting for handleEnqueuedTasks; also the monitor that enqueueTasks and
     * handleEnqueuedTasks lock, so a batch cannot be added while the queue is being drained.
     */
    private final Queue<MovementStateController.ProcessResult.Task> taskQueue;
    private enum StorageKey {LAST_UPLOADED}

    private final WeldaTorService weldaTorService;
    private final PositionUploadEvaluator uploadChecker;

    private final PersistentObjectsHandler<Position> persistentPositions;
    private final IQueueHandler<Position, ApiClient.PositionModel> pushQueue;
    private final IQueueHandler<Position, ApiClient.PositionModel> confirmationQueue;
    /**
     * True from a queue's onUploadStarted until its onUploadCompleted; while set, processAndUpload
     * returns without touching any queue.
     */
    private boolean uploadOngoing;
    /**
     * True only while handleEnqueuedTasks drains the task queue; onPositionsToBeUploaded skips
     * work while it is set, and both upload callbacks log an error if they see it.
     */
    private boolean processing;

    MovementStateControllerResultHandler(
            WeldaTorService weldaTorService,
            IQueueHandler<Position, ApiClient.PositionModel> pushQueue,
            IQueueHandler<Position, ApiClient.PositionModel> patchQueue) {
        this.uploadChecker = new PositionUploadEvaluator();
        this.uploadOngoing = false;
        this.processing = false;
        this.weldaTorService = weldaTorService;

        final TypeToken<LinkedHashMap<String, Position>> persistentPositionType =
                new TypeToken<LinkedHashMap<String, Position>>(){};
        // Storage key for the map that holds the last uploaded position under the LAST_UPLOADED
        // name.
        final String persistentPositionHandlerName = "com.weldator.position.persistent_var.v1";
        this.persistentPositions = new PersistentObjectsHandler<>(
                persistentPositionType, persistentPositionHandlerName);

        this.confirmationQueue = patchQueue;
        this.pushQueue = pushQueue;

        final String taskHandlerName = "MSC_RESULT_HANDLER";
        final String queueName = "com.weldator.position.upload_task.v1";
        // preEnqueueing accepts every task, and TypeTokenCreation gives Gson the element type
        // needed to restore the persisted list.
        taskQueue = new Queue<MovementStateController.ProcessResult.Task>(taskHandlerName, queueName) {
            @Override
            protected boolean preEnqueueing(MovementStateController.ProcessResult.Task element) {
                return true;
            }

            @Override
            protected TypeToken<LinkedList<MovementStateController.ProcessResult.Task>> TypeTokenCreation() {
                return new TypeToken<LinkedList<MovementStateController.ProcessResult.Task>>() {};
            }
        };
    }

    /**
     * One listener per queue; the tag suffix only tells the queues apart in logs, and both
     * listeners feed the same handler state.
     */
    private class ResultUploadListener implements IQueueHandler.IUploadListener<Position, ApiClient.PositionModel> {
        private final String tag;

        ResultUploadListener(String queueType) {
            this.tag = "MSC_RESULT_HANDLER-" + queueType;
        }

        @Override
        public void onUploadCompleted(@NonNull ResourceUploader.UploadResult<Position, ApiClient.PositionModel> result) {
            Logger.debug(this.tag, "upload result received");

            Position lastPositionUploaded = null;
            if (!result.succeeded) {
                Logger.debug(this.tag, "upload unsuccessful");
            } else {
                if(result.serverObjects.size() == 0){
                    Logger.error(this.tag, "successful result with no server objects");
                }
                else {
                    // Sorts ascending by parsed server timestamp so getLast below yields the most
                    // recent model; for models stamped 10:00 and 10:05, the 10:05 one ends up
                    // last.
                    Collections.sort(result.serverObjects, new Comparator<ApiClient.PositionModel>() {
                        private int compareTimestamps(ApiClient.PositionModel o1, ApiClient.PositionModel o2){
                            final TimeFormatter tf1 = new TimeFormatter();
                            final TimeFormatter tf2 = new TimeFormatter();
                            long ts1 = tf1.parseMillis(o1.timestamp);
                            long ts2 = tf2.parseMillis(o2.timestamp);
                            return ts1 < ts2 ? -1 : ts1 == ts2 ? 0 : 1;
                        }
                        @Override
                        public int compare(ApiClient.PositionModel o1, ApiClient.PositionModel o2){
                            final int t = compareTimestamps(o1, o2);
                            if(t < 0) return -1;
                            if(t > 0) return 1;
                            return 0;
                        }
                    });
                    final ApiClient.PositionModel lastPositionUploadedModel = result.serverObjects.getLast();
                    // The model is turned back into a Position using the consent map loaded at
                    // this moment.
                    final Position.PositionFactory positionFactory = new Position.PositionFactory(weldaTorService.loadConsentMap());
                    final Position uploadedPosition = positionFactory.fromModel(lastPositionUploadedModel);
                    lastPositionUploaded = uploadedPosition;
                }
            }

            if(lastPositionUploaded != null) Logger.debug(this.tag, "notifying MSC result handler with last uploaded position. Local ID: " + lastPositionUploaded.getLocalId() + "Remote ID: " + lastPositionUploaded.getId());
            // Called on failure too, so uploadOngoing is always cleared; lastPositionUploaded is
            // null when the upload failed or returned no objects.
            MovementStateControllerResultHandler.this.handleUploadResult(result.succeeded, lastPositionUploaded);
        }

        @Override
        public void onUploadStarted() {
            MovementStateControllerResultHandler.this.markUploadStarted();
        }
    }

    private void handleUploadResult(boolean success, @Nullable Position lastPositionUploaded) {
        this.uploadOngoing = false;

        if(lastPositionUploaded != null) setLastUploadedPosition(lastPositionUploaded);

        if(processing) {
            Logger.error("MSC_RESULT_HANDLER", "processing when upload completed callback is received. This should never happen");
            return;
        }

        // A failed upload does not trigger another run; work resumes on the next handleResult or
        // onPositionsToBeUploaded call.
        if(success) processAndUpload();
    }

    private void markUploadStarted() {
        this.uploadOngoing = true;

        if(processing) {
            Logger.error("MSC_RESULT_HANDLER", "upload started while processing. This should never happen");
        }
    }

    private void processAndUpload(){
        // An upload in flight defers everything, including draining tasks; the completion callback
        // calls this method again on success.
        if(this.uploadOngoing){
            Logger.debug("MSC_RESULT_HANDLER", "uploading is ongoing. processingAndUpload not handled now");
            return;
        }

        handleEnqueuedTasks();
        // Tasks are drained first so the upload decision sees the queues with the new positions
        // already applied.
        if(shouldUpload()) uploadPending();
    }

    private void enqueueTasks(LinkedList<MovementStateController.ProcessResult.Task> tasks){
        synchronized (taskQueue) {
            taskQueue.enqueue(tasks);
        }
    }

    private void handleEnqueuedTasks(){
        Logger.debug("MSC_RESULT_HANDLER", "handling enqueued tasks");
        synchronized (taskQueue) {
            this.processing = true;
            // Iterates over a copy so removing from taskQueue does not disturb the loop; every
            // task is removed whether handled, rejected by the integrity check or of unknown type,
            // so no task is retried.
            for (MovementStateController.ProcessResult.Task task : new LinkedList<>(taskQueue.getQueue())) {
                try {
                    handleTask(task);
                } catch (IllegalArgumentException e) {
                    // TaskType.valueOf throws IllegalArgumentException for a type name it does not
                    // know, either here or inside checkTaskIntegrity.
                    Logger.error("MSC_RESULT_HANDLER", "Dropping task with unknown type: " + task.type);
                }
                taskQueue.remove(task);
            }
            this.processing = false;
        }
    }

    private boolean handleTask(@NonNull MovementStateController.ProcessResult.Task task) {
        // A rejected task returns false, but the caller ignores the result and drops the task all
        // the same.
        if(!checkTaskIntegrity(task)) return false;

        MovementStateController.ProcessResult.Task.TaskType type = MovementStateController.ProcessResult.Task.TaskType.valueOf(task.type);
        switch (type){
            case PUSH:
                handlePush(task.position);
                break;
            case CONFIRMATION:
                handleConfirmation(task.position);
                break;
        }

        return true;
    }

    private void uploadPending() {
        Logger.debug("MSC_RESULT_HANDLER", "handling upload");

        // priority to confirmation queue
        if(!confirmationQueue.isEmpty()) {
            // Only one queue is acted on per call, so the push queue waits until the confirmation
            // queue is empty.
            confirmationQueue.clear();
            return;
        }
        pushQueue.clear();
    }

    private boolean checkTaskIntegrity(@NonNull MovementStateController.ProcessResult.Task task){
        // A position cannot be confirmed before it was detected; detectedAt 100 with confirmedAt
        // 90 is rejected.
        if(task.position.detectedAt > task.position.confirmedAt){
            Logger.error("MSC_RESULT_HANDLER", "Integrity check fail because position detection time higher than position confirmation time. Ts, Tc: " + task.position.detectedAt + ", " + task.position.confirmedAt);
            return false;
        }

        // With nothing queued and nothing uploaded yet, only the time-order check above applies.
        Position lastPosition = this.getLastPosition();
        if (lastPosition != null) {
            final MovementStateController.ProcessResult.Task.TaskType type = MovementStateController.ProcessResult.Task.TaskType.valueOf(task.type);

            // A confirmation must refer to the newest known position; confirming local ID 3 while
            // the last one is 4 is rejected.
            if(type == MovementStateController.ProcessResult.Task.TaskType.CONFIRMATION && task.position.getLocalId() != lastPosition.getLocalId()){
                Logger.error("MSC_RESULT_HANDLER",
                        "Integrity check fail because the task is a confirmation but the position has a different local ID. confirmed ID, last received ID: " +
                                task.position.getLocalId() + ", " + lastPosition.getLocalId());
                return false;
            }

            // Confirmation times must rise strictly; a second confirmation with confirmedAt 500
            // after one at 500 is rejected.
            if(type == MovementStateController.ProcessResult.Task.TaskType.CONFIRMATION && task.position.confirmedAt <= lastPosition.confirmedAt){
                Logger.error("MSC_RESULT_HANDLER",
                        "Integrity check fail because the task is a confirmation but the confirmedAt is lower than previous value. previous, current: " +
                                lastPosition.confirmedAt + ", " + task.position.confirmedAt);
                return false;
            }

            // A new position may not be detected before the last one was confirmed; detectedAt 400
            // after confirmedAt 450 is rejected, while 450 itself passes.
            if(type == MovementStateController.ProcessResult.Task.TaskType.PUSH && task.position.detectedAt < lastPosition.confirmedAt){
                Logger.error("MSC_RESULT_HANDLER",
                        "Integrity check fail because the task is a new position with a timestamp lower than the confirmedAt of the last received position. Ts_new, Ts-lastReceived: " +
                        task.position.detectedAt + ", " + lastPosition.confirmedAt);
                return false;
            }
        }
        return true;
    }

    private void handleConfirmation(@NonNull Position position) {
        Position lastUploadedPosition = getLastUploadedPosition();
        // When the position already reached the server, its remote ID is copied over so the patch
        // in the confirmation queue targets that server record.
        if(lastUploadedPosition != null && position.getLocalId() == lastUploadedPosition.getLocalId()) {
            Logger.debug("MSC_RESULT_HANDLER", "Position to confirm has already been uploaded");
            position.setId(lastUploadedPosition.getId());
            enqueueConfirmation(position);
        } else {
            Logger.debug("MSC_RESULT_HANDLER", "Position to confirm has not been uploaded yet");
            // Otherwise the position is presumed still waiting in the push queue, where its entry
            // gets replaced.
            handlePushConfirmation(position);
        }
    }

    /**
     * setPaused(true) returns true only when this call did the pausing; callers resume the queue
     * only in that case, so a pause held elsewhere is not released early.
     */
    private boolean lockQueue(@NonNull IQueueHandler queue) {
        boolean wasLocked = queue.setPaused(true);
        if(wasLocked) Logger.debug("MSC_RESULT_HANDLER", "QueueManager Locked");
        else Logger.error("MSC_RESULT_HANDLER", "QueueManager already Locked");
        return wasLocked;
    }

    private void handlePush(@NonNull Position position) {
        Logger.info("MSC_RESULT_HANDLER", "handling Push tasks");
        boolean wasLocked = lockQueue(pushQueue);
        pushQueue.enqueue(position);
        if(wasLocked) {
            pushQueue.setPaused(false);
            Logger.debug("MSC_RESULT_HANDLER", "Confirmation QueueManager Unlocked");
        }
    }

    private void handlePushConfirmation(@NonNull Position confirmation) {
        boolean wasLocked = lockQueue(pushQueue);

        // Only the head of the push queue is compared with the confirmation's local ID.
        Position enqueued = pushQueue.peek();
        if(enqueued != null && enqueued.getLocalId() == confirmation.getLocalId()) confirmEnqueued(confirmation);
        else {
            Logger.error("MSC_RESULT_HANDLER", "Unexpected Error: enqueued is null while handling confirmation of enqueued position");
            logPositionNotFound(confirmation);
            // The queue is resumed on this path too, so a failed confirmation does not leave it
            // paused.
            if(wasLocked) pushQueue.setPaused(false);
            return;
        }

        if(wasLocked) {
            pushQueue.setPaused(false);
            Logger.debug("MSC_RESULT_HANDLER", "Push QueueManager Unlocked");
        }
    }

    private void enqueueConfirmation(@NonNull Position patch) {
        boolean wasLocked = lockQueue(confirmationQueue);
        this.enqueuePatch(patch);
        if(wasLocked) {
            confirmationQueue.setPaused(false);
            Logger.debug("MSC_RESULT_HANDLER", "Confirmation QueueManager Unlocked");
        }
    }

    private void enqueuePatch(@NonNull Position patch) {
        Logger.debug("MSC_RESULT_HANDLER", "handlePatchEnqueuing. ID:"+patch.getId());
        // Keeps one pending patch per position at the head: two confirmations for local ID 7 while
        // 7 is at the head leave only the second, while a different head means the patch is
        // appended.
        Position enqueued = confirmationQueue.peek();
        if(enqueued == null) {
            Logger.debug("MSC_RESULT_HANDLER", "Enqueuing");
            confirmationQueue.enqueue(patch);
            return;
        }

        if(enqueued.getLocalId() != patch.getLocalId()) {
            Logger.error("MSC_RESULT_HANDLER", "enqueued patch has different ID");
            confirmationQueue.enqueue(patch);
            return;
        }

        Logger.debug("MSC_RESULT_HANDLER", "Patch already enqueued. Replacing element");
        confirmationQueue.replaceElement(patch);
    }

    private void confirmEnqueued(@NonNull Position confirmation) {
        Logger.debug("MSC_RESULT_HANDLER", "Confirming enqueued position");
        pushQueue.replaceElement(confirmation);
    }

    private void logPositionNotFound(@NonNull Position confirmation) {
        Logger.error("MSC_RESULT_HANDLER", "Position not found error: enqueued is null while handling confirmation of enqueued position");
    }

    private boolean shouldUpload() {
        // Uploading needs both a ready position from the evaluator and permission from the consent
        // map.
        boolean isNewPositionReady = uploadChecker.shouldUpload(pushQueue.getQueue(), confirmationQueue.getQueue(), getLastUploadedPosition());
        // Tracking counts as permitted when at least one consent entry is true.
        boolean isTrackingEnabled = weldaTorService.loadConsentMap().containsValue(true);
        boolean to_upload = isNewPositionReady && isTrackingEnabled;
        Logger.info("MSC_RESULT_HANDLER", "to upload: " + to_upload +
                " (isUploadNeeded: " + isNewPositionReady + ", isUploadPermitted: " + isTrackingEnabled + ")");
        return to_upload;
    }

    @Nullable
    private Position getLastPosition() {
        // Newest known position: push queue tail first, then confirmation queue tail, then the
        // persisted last uploaded position; null when none exists.
        if(!pushQueue.isEmpty()) return pushQueue.getQueue().getLast();
        if(!confirmationQueue.isEmpty()) return confirmationQueue.getQueue().getLast();
        return getLastUploadedPosition();
    }

    @Nullable
    private Position getLastUploadedPosition() {
        return this.persistentPositions.get(StorageKey.LAST_UPLOADED.name());
    }

    private void setLastUploadedPosition(@NonNull Position newPosition) {
        Logger.debug("MSC_RESULT_HANDLER", "setting last uploaded. Local ID: " + newPosition.getLocalId() + ", Remote ID: " + newPosition.getId() + ", confirmedAt: " + newPosition.confirmedAt);
        this.persistentPositions.put(StorageKey.LAST_UPLOADED.name(), newPosition);
    }

    void start(@NonNull ApiClient apiClient){
        // Listeners are registered on both queues before the first processAndUpload, so start and
        // completion callbacks of any upload it triggers are caught.
        pushQueue.startUpload(apiClient, new ResultUploadListener("PUSH"));
        confirmationQueue.startUpload(apiClient, new ResultUploadListener("CONFIRMATION"));
        processAndUpload();
    }

    void handleResult(@NonNull MovementStateController.ProcessResult result) {
        Logger.info("MSC_RESULT_HANDLER", "----------- Handling MSC result ---------------");
        // Tasks are persisted before processing, so a batch is kept even when an ongoing upload
        // defers handling.
        enqueueTasks(result.getTasks());
        processAndUpload();
    }

    void onPositionsToBeUploaded() {
        Logger.debug("MSC_RESULT_HANDLER", "onPositionsToBeUploaded() called");
        // Skips the call while tasks are being drained, so the queues are not changed during that
        // loop.
        if (this.processing) {
            Logger.debug("MSC_RESULT_HANDLER", "processing is ongoing. upload not handled now");
            return;
        }
        this.processAndUpload();
    }
}
