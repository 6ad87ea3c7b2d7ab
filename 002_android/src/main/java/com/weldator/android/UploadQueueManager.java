/*
 * Runs uploads of a queue one push at a time. startUpload stores the API client and listener,
 * enqueue adds elements, and clear pushes the whole queue through ResourceUploader. A push is
 * refused without a client, rescheduled through the push scheduler while another push runs or
 * while paused, and skipped when the queue is empty. The pushing and locked flags are shared
 * between clear, setPaused and the result callback. That callback clears pushing, drops the pushed
 * elements and hands success or error to the QueueWorker before notifying the listener.
 */
package com.weldator.android;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.LinkedList;

class UploadQueueManager<Enq extends Queue.IElement, ReqMod, ResModel, BloResMod> implements IQueueHandler<Enq, ResModel>, QueueWorker.QueueWorkerListener {

    private final String tag;
    private final String serviceName;
    private final Context context;
    private final Queue<Enq> queue;
    private final PushScheduler pushScheduler;
    private final MessageKeys pushMessage;
    private final ResourceUploader.UploadMethod uploadMethod;
    private final ResourceUploader.CallFactory<ReqMod, ResModel, BloResMod> callConstructor;
    private final ResourceUploader.ElementExtractor<Enq, ReqMod> viewExtractor;
    private final QueueWorker worker;
    private ApiClient apiClient;
    private IUploadListener<Enq, ResModel> uploadListener;
    private boolean pushing = false;
    private boolean locked = false;

    enum UploadEvent {
        UPLOAD_STARTED,
        UPLOAD_COMPLETED
    }

    UploadQueueManager(String serviceName, Context context, Looper looper, ActivityLifecycleTracker activityLifecycleTracker, Queue<Enq> queue, PushScheduler pushScheduler, MessageKeys pushMessage, ResourceUploader.UploadMethod uploadMethod, ResourceUploader.CallFactory<ReqMod, ResModel, BloResMod> callConstructor, ResourceUploader.ElementExtractor<Enq, ReqMod> viewExtractor) {

        this.serviceName = serviceName;
        this.tag = serviceName + "-" + "QUEUE_MANAGER";

        this.context = context;
        this.pushScheduler = pushScheduler;
        this.queue = queue;
        this.pushMessage = pushMessage;
        this.uploadMethod = uploadMethod;
        this.callConstructor = callConstructor;
        this.viewExtractor = viewExtractor;

        // The worker is given this manager as its listener, along with the same log tag.
        worker = new QueueWorker(looper, activityLifecycleTracker, this, tag);

    }

    /**
     * This method shares the instance monitor with clear, so a pause request and a push check
     * cannot interleave; pausing is refused while a push is in flight.
     */
    private synchronized boolean tryLock() {
        if(pushing) {
            Logger.debug(tag, "Pushing, cannot setLockState");
            return false;
        }
        Logger.debug(tag, "locking");
        locked = true;
        return true;
    }

    private void unlock() {
        locked = false;
        Logger.debug(tag, "unlocked");
    }

    private void scheduleRetry(long millis) {
        Logger.debug(tag, "setting push in " + millis + " milliseconds");
        pushScheduler.send(pushMessage, (int) millis, null); /* unsafe conversion to int */
    }

    private void notifyListener(UploadEvent event, ResourceUploader.UploadResult<Enq, ResModel> result) {
        Logger.debug(tag, "sending callback: " + event.name());
        if(uploadListener == null) {
            Logger.debug(tag, "no listener set");
            return;
        }
        switch(event) {
            case UPLOAD_STARTED:
                uploadListener.onUploadStarted();
                break;
            case UPLOAD_COMPLETED:
                uploadListener.onUploadCompleted(result);
                break;
        }
    }

    @Override
    public void startUpload(@NonNull ApiClient apiClient, IUploadListener<Enq, ResModel> uploadListener) {
        this.apiClient = apiClient;
        this.uploadListener = uploadListener;
    }

    @Override
    public boolean setPaused(boolean paused) {
        if(paused)
            return tryLock();
        else {
            unlock();
            return true;
        }
    }

    @Override
    public void enqueue(Enq element) {
        queue.enqueue(element);
    }

    @Override
    public LinkedList<Enq> getQueue() {
        return queue.getQueue();
    }

    @Override
    public Enq peek() {
        // Returns the most recently enqueued element, not the head of the queue.
        return queue.getLastEnqueued();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public void replaceElement(Enq locationRequest) {
        // The element to replace is matched by its local id.
        queue.replace(locationRequest.getLocalId(), locationRequest);
    }

    @Override
    synchronized public void clear() {
        Logger.info(tag, "Queue to be pushed");

        // Nothing is pushed until startUpload has supplied a client.
        if(apiClient == null) {
            Logger.error(tag, "null API");
            return;
        }

        if (pushing) {
            Logger.warning(tag, "already pushing");
            scheduleRetry(60000); /* 60 sec */
            return;
        }

        if (locked) {
            Logger.warning(tag, "locked");
            scheduleRetry(1000); /* 1 sec */
            return;
        }

        // An empty queue neither notifies the listener nor schedules a retry.
        if (queue.isEmpty()) {
            Logger.warning(tag, "Queue is empty");
            return;
        }

        notifyListener(UploadEvent.UPLOAD_STARTED, null);
        // The flag is set before the upload starts while the monitor is still held, so a
        // concurrent clear or pause sees the push as running.
        pushing = true;

        // The lock tag is derived from this instance's hashCode, matching the tag the callback
        // uses to release it.
        ForegroundLockManager.getInstance().acquireLock(context, String.valueOf(this.hashCode()));

        /* uploads the queued elements */
        new ResourceUploader<>(context, serviceName, viewExtractor, callConstructor, null)
                .upload(uploadMethod, queue, new UploadResultCallback(), apiClient, true);

    }

    @Override
    public void scheduleNextPush(long delay) {
        scheduleRetry(delay);
    }

    @Override
    public ApiClient getApiClient() {
        return apiClient;
    }

    @Override
    public void stopUpload() {
        // Only the queue is emptied; the client, listener and flags stay as they are.
        if(queue != null)
            queue.clear();
    }

    private class UploadResultCallback implements ResourceUploader.UploadListener<Enq, ResModel> {
        @Override
        public void onResult(ResourceUploader.UploadResult<Enq, ResModel> result) {
            Logger.info(tag, "Upload result received");

            // The flag is cleared first, so a pause or push requested from within the listener
            // callbacks below is not refused.
            pushing = false;

            ForegroundLockManager.getInstance().releaseLock(context, String.valueOf(UploadQueueManager.this.hashCode()));

            // Pushed elements are removed whether or not the upload succeeded; elements not listed
            // in pushedElements stay queued.
            queue.remove(result.pushedElements);

            if (!result.succeeded) {
                Logger.warning(tag, "Upload result received with error");
                // Success and error are both reported to the worker before the listener hears of
                // completion.
                worker.handleError(result.error);
            } else
                worker.handleSuccess();

            notifyListener(UploadEvent.UPLOAD_COMPLETED, result);

        }

    }

}
