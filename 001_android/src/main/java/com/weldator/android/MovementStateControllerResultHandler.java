/*
 * Turns MovementStateController results into position uploads over two queue managers, one for new
 * positions and one for confirmations of already-uploaded ones. handleResult persists the result's
 * tasks, and uploadIfNeeded then validates and applies each task before asking UploadDecider and
 * the permissions whether to start one upload, the confirmation queue first. UploadListener
 * instances on both queue managers track uploadInProgress, store the newest uploaded position on
 * success and loop back into uploadIfNeeded. The uploadInProgress and processing flags keep task
 * processing and uploading from overlapping. start() attaches the API client and listeners to both
 * managers and then runs a first pass.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

class MovementStateControllerResultHandler {

    /**
     * Keys of positionStore; only the last uploaded position is kept.
     */
    private enum PositionKey {
        LAST_UPLOADED,
    }

    @NonNull
    private final WeldaTorService service;
    /**
     * Set when a queue manager reports an upload start and cleared on its completion; while set,
     * tasks wait in resultTasks.
     */
    private boolean uploadInProgress = false;
    /**
     * True only while processEnqueuedTasks runs under the resultTasks lock.
     */
    private boolean processing = false;


    private class UploadListener implements IQueueHandler.IUploadListener<Position, ApiClient.PositionModel> {
        final MovementStateControllerResultHandler resultHandler;
        private final String tag;

        UploadListener(String tag) {
            this.resultHandler = MovementStateControllerResultHandler.this;
            // The tag suffix tells the push and confirmation listeners apart in the logs.
            this.tag = "MSC_RESULT_HANDLER" + "-" + tag;
        }

        @Override
        public void onUploadCompleted(BatchUploader.UploadResult<Position, ApiClient.PositionModel> result) {
            Logger.info(this.tag, "upload result received");
            Position lastUploadedPosition = null;
            // A failed or empty upload leaves lastUploadedPosition null, so the stored
            // last-uploaded position stays unchanged.
            if (!result.successful) {
                Logger.info(this.tag, "upload unsuccessful");
            } else {
                if (result.serverObjects.size() == 0) {
                    Logger.error(this.tag, "successful result with no server objects");
                } else {
                    // oldest first, so the last element is the latest uploaded
                    Collections.sort(result.serverObjects, new Comparator<ApiClient.PositionModel>() {
                        @Override
                        public int compare(ApiClient.PositionModel lhs, ApiClient.PositionModel rhs) {
                            long leftTimestamp = new TimestampParser().parse(lhs.timestamp);
                            long rightTimestamp = new TimestampParser().parse(rhs.timestamp);
                            int compare;
                            // Ascending by parsed timestamp; Collections.sort is stable, so equal
                            // timestamps keep their server order and the last of them is taken.
                            compare = leftTimestamp < rightTimestamp ? -1 : (leftTimestamp == rightTimestamp ? 0 : 1);
                            return compare < 0 ? -1 : (compare > 0 ? 1 : 0);
                        }
                    });
                    // Rebuilt with the current permissions so the stored copy matches locally
                    // built positions.
                    lastUploadedPosition = new Position.Builder(service.getPermissions()).fromModel(result.serverObjects.getLast());
                }
            }
            if (lastUploadedPosition != null)
                Logger.info(this.tag, "notifying MSC result handler with last uploaded position. Local ID: " + lastUploadedPosition.getLocalId() + "Remote ID: " + lastUploadedPosition.getId());
            this.resultHandler.onUploadFinished(result.successful, lastUploadedPosition);
        }

        @Override
        public void onUploadStarted() {
            this.resultHandler.markUploadStarted();
        }
    }

    private void onUploadFinished(boolean isSuccessful, @Nullable Position lastUploaded) {
        // The flag is cleared before storing so a following uploadIfNeeded is not blocked.
        this.uploadInProgress = false;
        if (lastUploaded != null) this.storeLastUploaded(lastUploaded);

        if (processing) {
            Logger.error("MSC_RESULT_HANDLER", "processing when upload completed callback is received. This should never happen");
            return;
        }

        // A successful upload chains into the next pass, which sends the push queue after a
        // confirmation upload; a failed one waits for the next handleResult or
        // onPositionsToBeUploaded.
        if (isSuccessful) this.uploadIfNeeded();
    }

    private void markUploadStarted() {
        this.uploadInProgress = true;
        if (this.processing) {
            Logger.error("MSC_RESULT_HANDLER", "upload started while processing. This should never happen");
        }
    }

    private void uploadIfNeeded() {
        // Deferred tasks are not lost: they stay persisted in resultTasks and are handled on the
        // completion callback's pass.
        if (uploadInProgress) {
            Logger.info("MSC_RESULT_HANDLER", "uploading is ongoing. processingAndUpload not handled now");
            return;
        }

        // Tasks are applied before deciding, so the decider sees positions the tasks just
        // enqueued.
        this.processEnqueuedTasks();
        if (this.isUploadNeeded()) {
            this.performUpload();
        }

    }

    /**
     * Persistent map holding the last uploaded position under PositionKey.LAST_UPLOADED; its
     * contents survive a restart.
     */
    private final PersistentObjectMap<Position> positionStore;
    /**
     * Persisted task queue so results received but not yet applied survive a restart.
     */
    private final Queue<MovementStateController.ProcessResult.Task> resultTasks;
    private final IQueueHandler<Position, ApiClient.PositionModel> confirmationQueueManager;
    private final IQueueHandler<Position, ApiClient.PositionModel> pushQueueManager;
    private final UploadDecider uploadDecider = new UploadDecider();


    MovementStateControllerResultHandler(
            @NonNull WeldaTorService service,
            IQueueHandler<Position, ApiClient.PositionModel> pushQueue,
            IQueueHandler<Position, ApiClient.PositionModel> confirmationQueueManager) {

        this.service = service;


        final TypeToken<LinkedHashMap<String, Position>> positionMapTypeToken = new TypeToken<LinkedHashMap<String, Position>>() {
        };
        this.positionStore = new PersistentObjectMap<>(positionMapTypeToken, "com.weldator.position.persistent_var.v1");
        this.confirmationQueueManager = confirmationQueueManager;
        this.pushQueueManager = pushQueue;

        this.resultTasks = new Queue<MovementStateController.ProcessResult.Task>("MSC_RESULT_HANDLER", "com.weldator.position.upload_task.v1") {
            @Override
            protected boolean preEnqueueing(MovementStateController.ProcessResult.Task element) {
                return true;
            }

            @Override
            protected TypeToken<LinkedList<MovementStateController.ProcessResult.Task>> TypeTokenCreation() {
                return new TypeToken<LinkedList<MovementStateController.ProcessResult.Task>>() {
                };
            }
        };


    }

    void start(@NonNull ApiClient apiClient) {
        String tag;
        tag = "PUSH";
        this.pushQueueManager.setApiClient(apiClient, new UploadListener(tag));
        tag = "CONFIRMATION";
        this.confirmationQueueManager.setApiClient(apiClient, new UploadListener(tag));
        this.uploadIfNeeded();
    }


    void handleResult(@NonNull MovementStateController.ProcessResult result) {
        Logger.debug("MSC_RESULT_HANDLER", "----------- Handling MSC result ---------------");
        // Tasks are persisted before any processing, so they remain queued if an upload is in
        // progress.
        this.enqueueTasks(result.getTasks());
        this.uploadIfNeeded();
    }


    void onPositionsToBeUploaded() {
        Logger.info("MSC_RESULT_HANDLER", "onPositionsToBeUploaded() called");
        // Avoids re-entering the task loop while it is already running.
        if (this.processing) {
            Logger.info("MSC_RESULT_HANDLER", "processing is ongoing. upload not handled now");
            return;
        }

        uploadIfNeeded();
    }


    private void enqueueTasks(LinkedList<MovementStateController.ProcessResult.Task> tasks) {
        // Shares the resultTasks lock with processEnqueuedTasks, so tasks are never appended
        // mid-iteration.
        synchronized (this.resultTasks) {
            this.resultTasks.enqueue(tasks);
        }
    }

    private void processEnqueuedTasks() {
        Logger.info("MSC_RESULT_HANDLER", "handling enqueued tasks");

        synchronized (this.resultTasks) {
            this.processing = true;

            // tasks failing the integrity check are dropped as well
            LinkedList<MovementStateController.ProcessResult.Task> localClone = new LinkedList<>(this.resultTasks.getQueue());
            for (MovementStateController.ProcessResult.Task task : localClone) {
                try {
                    this.processTask(task);
                } catch (IllegalArgumentException e) {
                    Logger.error("MSC_RESULT_HANDLER", "Dropping task with unknown type: " + task.type);
                }
                // Each task is removed whether it was applied, failed validation or had an unknown
                // type, so a bad task is never retried.
                this.resultTasks.remove(task);
            }
            this.processing = false;
        }
    }

    private boolean processTask(@NonNull MovementStateController.ProcessResult.Task task) {
        if (!isTaskValid(task)) return false;
        // valueOf throws IllegalArgumentException for an unknown type, which processEnqueuedTasks
        // catches.
        final MovementStateController.ProcessResult.Task.TaskType taskType = MovementStateController.ProcessResult.Task.TaskType.valueOf(task.type);
        switch (taskType) {
            case CONFIRMATION:
                this.handleConfirmation(task.position);
                break;
            case PUSH:
                this.handlePush(task.position);
                break;
        }

        return true;
    }


    private void performUpload() {
        Logger.info("MSC_RESULT_HANDLER", "handling upload");

        // Only one queue is sent per call, confirmations first; the push queue follows on a later
        // pass after a successful confirmation upload.
        if (!confirmationQueueManager.isQueueEmpty()) {
            this.confirmationQueueManager.pushQueue();
        } else {
            this.pushQueueManager.pushQueue();
        }
    }

    private boolean isTaskValid(@NonNull MovementStateController.ProcessResult.Task task) {
        // Tasks are checked against the latest known position from getLastPosition; with none
        // known, only the detectedAt-before-confirmedAt check applies.
        if (task.position.detectedAt > task.position.confirmedAt) {
            Logger.error("MSC_RESULT_HANDLER", "Integrity check fail because position detection time higher than position confirmation time. Ts, Tc: "
                    + task.position.detectedAt
                    + ", "
                    + task.position.confirmedAt);
            return false;
        }

        final Position last = this.getLastPosition();
        if (last != null) {
            final MovementStateController.ProcessResult.Task.TaskType taskType = MovementStateController.ProcessResult.Task.TaskType.valueOf(task.type);

            // A confirmation must refer to the latest known position and advance its confirmedAt
            // strictly. Example: last confirmedAt 5000, a confirmation at 5000 or earlier is
            // rejected.
            if (taskType == MovementStateController.ProcessResult.Task.TaskType.CONFIRMATION) {
                if (task.position.getLocalId() != last.getLocalId()) {
                    Logger.error("MSC_RESULT_HANDLER", "Integrity check fail because the task is a confirmation but the position has a different local ID. confirmed ID, last received ID: "
                            + task.position.getLocalId()
                            + ", "
                            + last.getLocalId()
                    );
                    return false;
                }

                if (task.position.confirmedAt <= last.confirmedAt) {
                    Logger.error("MSC_RESULT_HANDLER", "Integrity check fail because the task is a confirmation but the confirmedAt is lower than previous value. previous, current: "
                            + last.confirmedAt
                            + ", "
                            + task.position.confirmedAt
                    );
                    return false;
                }
            }

            // A new position may not start before the latest one was confirmed. Example: last
            // confirmedAt 5000, a push with detectedAt 4000 is rejected, one at 5000 passes.
            if (taskType == MovementStateController.ProcessResult.Task.TaskType.PUSH) {
                if (task.position.detectedAt < last.confirmedAt) {
                    Logger.error("MSC_RESULT_HANDLER", "Integrity check fail because the task is a new position with a timestamp lower than the confirmedAt of the last received position. Ts_new, Ts-lastReceived: "
                            + task.position.detectedAt
                            + ", "
                            + last.confirmedAt
                    );
                    return false;
                }
            }
        }

        return true;
    }

    private void handleConfirmation(@NonNull Position p) {
        final Position uploaded;

        // An already uploaded position gets the server id copied from the stored copy and goes to
        // the confirmation queue; otherwise its queued push entry is updated in place.
        if ((uploaded = this.getLastUploadedPosition()) != null && p.getLocalId() == uploaded.getLocalId()) {
            Logger.info("MSC_RESULT_HANDLER", "Position to confirm has already been uploaded");
            //noinspection ConstantConditions
            p.setId(uploaded.getId());
            this.handleConfirmationUpload(p);
        } else {
            Logger.info("MSC_RESULT_HANDLER", "Position to confirm has not been uploaded yet");
            this.handlePushConfirmation(p);
        }
    }

    /**
     * Returns whether this call acquired the lock; callers unlock only in that case so a lock held
     * elsewhere is not released.
     */
    private boolean lockQueue(IQueueHandler queueManager) {
        final boolean locked;
        if ((locked = queueManager.setLocked(true))) {
            Logger.info("MSC_RESULT_HANDLER", "QueueManager Locked");
        } else {
            Logger.error("MSC_RESULT_HANDLER", "QueueManager already Locked");
        }
        return locked;
    }

    private void handlePush(@NonNull Position p) {
        Logger.debug("MSC_RESULT_HANDLER", "handling Push tasks");
        boolean locked = this.lockQueue(this.pushQueueManager);

        this.pushQueueManager.enqueue(p);

        if (locked) {
            this.pushQueueManager.setLocked(false);
            Logger.info("MSC_RESULT_HANDLER", "Confirmation QueueManager Unlocked");
        }
    }

    private void handlePushConfirmation(@NonNull Position p) {
        boolean locked = this.lockQueue(this.pushQueueManager);

        Position enqueued;

        // Only the tail of the push queue can be confirmed this way; when it is missing or has
        // another local id the queues stay unchanged.
        if ((enqueued = this.pushQueueManager.getLastEnqueued()) != null && enqueued.getLocalId() == p.getLocalId()) {
            confirmEnqueued(p);
            if (locked) {
                this.pushQueueManager.setLocked(false);
                Logger.info("MSC_RESULT_HANDLER", "Push QueueManager Unlocked");
            }
            return;
        }
        Logger.error("MSC_RESULT_HANDLER", "Unexpected Error: enqueued is null while handling confirmation of enqueued position");
        reportMissingEnqueued(p);
        if (locked) {
            this.pushQueueManager.setLocked(false);
            Logger.info("MSC_RESULT_HANDLER", "Push QueueManager Unlocked");
        }
    }

    private void handleConfirmationUpload(@NonNull Position p) {
        boolean locked = this.lockQueue(this.confirmationQueueManager);

        this.enqueueConfirmation(p);
        if (locked) {
            this.confirmationQueueManager.setLocked(false);
            Logger.info("MSC_RESULT_HANDLER", "Confirmation QueueManager Unlocked");
        }
    }


    private void enqueueConfirmation(@NonNull Position p) {
        Logger.info("MSC_RESULT_HANDLER", "handlePatchEnqueuing. ID:" + p.getId());
        Position enqueued;
        // Confirmations of the same position collapse: matching tail is replaced with the newer
        // data, otherwise the confirmation is appended.
        if ((enqueued = this.confirmationQueueManager.getLastEnqueued()) == null) {
            Logger.info("MSC_RESULT_HANDLER", "Enqueuing");
            this.confirmationQueueManager.enqueue(p);
            return;
        }

        if (enqueued.getLocalId() != p.getLocalId()) {
            Logger.error("MSC_RESULT_HANDLER", "enqueued patch has different ID");
            this.confirmationQueueManager.enqueue(p);
            return;
        }

        Logger.info("MSC_RESULT_HANDLER", "Patch already enqueued. Replacing element");
        this.confirmationQueueManager.replaceElement(p);
    }

    private void confirmEnqueued(@NonNull Position p) {
        Logger.info("MSC_RESULT_HANDLER", "Confirming enqueued position");
        this.pushQueueManager.replaceElement(p);
    }

    private void reportMissingEnqueued(@NonNull Position p) {
        Logger.error("MSC_RESULT_HANDLER", "Position not found error: enqueued is null while handling confirmation of enqueued position");
    }


    private boolean isUploadNeeded() {
        // An upload needs both the decider's approval and at least one permission set to true.
        boolean res = this.uploadDecider.decide(
                this.pushQueueManager.getQueue(),
                this.confirmationQueueManager.getQueue(),
                this.getLastUploadedPosition());

        final boolean isUploadPermitted = this.service.getPermissions().containsValue(true);
        final boolean perform = res && isUploadPermitted;
        Logger.debug("MSC_RESULT_HANDLER", "to upload: " + perform + " (isUploadNeeded: " + res + ", isUploadPermitted: " + isUploadPermitted + ")");
        return perform;
    }

    private @Nullable
    Position getLastPosition() {
        if (!this.pushQueueManager.isQueueEmpty()) {
            return this.pushQueueManager.getQueue().getLast();
        }

        if (!this.confirmationQueueManager.isQueueEmpty()) {
            return this.confirmationQueueManager.getQueue().getLast();
        }

        return this.getLastUploadedPosition();
    }

    private @Nullable
    Position getLastUploadedPosition() {
        return this.positionStore.get(PositionKey.LAST_UPLOADED.name());
    }


    private void storeLastUploaded(@NonNull Position p) {
        Logger.info("MSC_RESULT_HANDLER", "setting last uploaded. Local ID: " + p.getLocalId() + ", Remote ID: " + p.getId() + ", confirmedAt: " + p.confirmedAt);
        // Overwrites the previous entry in the persistent store.
        this.positionStore.put(PositionKey.LAST_UPLOADED.name(), p);
    }



}
