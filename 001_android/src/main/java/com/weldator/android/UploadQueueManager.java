/*
 * Uploads queued elements to a server and retries later through a delayed message. pushQueue needs
 * an API client, no running upload, no lock and a non-empty queue. It then marks pushing, takes a
 * foreground lock and hands the queue to a new UploadManager together with an UploadCallback. The
 * callback clears pushing, releases the lock, removes the sent elements, resets or feeds the retry
 * handler, and notifies the listener. setApiClient must run before any push can start.
 */
package com.weldator.android;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.LinkedList;

class UploadQueueManager<Enq extends Queue.IElement, ReqMod, ResModel, BloResMod> implements
        IQueueHandler<Enq, ResModel>, NetworkRetryHandler.RetryHost {

    private final UploadManager.BatchUploader<ReqMod, ResModel, BloResMod> callConstructor;
    private final UploadManager.UploadMode uploadMethod;
    private final UploadManager.ElementConverter<Enq, ReqMod> viewExtractor;
    private final Queue<Enq> queue;
    private final NetworkRetryHandler looperHandler;
    private final MessageSender msgSender;
    private final Context appContext;
    private final Message2 pushMessage;
    private ApiClient apiClient;
    private final String logTag;
    private final String serviceName;
    /**
     * True from the start of an upload until its result arrives; tryLock refuses to lock while it
     * is set.
     */
    private boolean pushing = false;
    /**
     * Set through setLocked(true); while set, pushQueue postpones uploads by one second.
     */
    private boolean locked = false;

    private IUploadListener<Enq, ResModel> uploadListener;

    UploadQueueManager(String service,
                       Context context,
                       Looper looper,
                       ActivityStateTracker appStateHandler,
                       Queue<Enq> queue,
                       MessageSender msgSender,
                       Message2 pushMessage,
                       UploadManager.UploadMode uploadMethod,
                       UploadManager.BatchUploader<ReqMod, ResModel, BloResMod> callConstructor,
                       UploadManager.ElementConverter<Enq, ReqMod> viewExtractor) {
        this.serviceName = service;
        logTag = serviceName + "-" + "QUEUE_MANAGER";

        this.appContext = context;

        this.msgSender = msgSender;
        this.queue = queue;
        this.pushMessage = pushMessage;
        this.uploadMethod = uploadMethod;
        this.callConstructor = callConstructor;
        this.viewExtractor = viewExtractor;
        this.looperHandler = new NetworkRetryHandler(looper,
                appStateHandler,
                this,
                logTag);
    }

    /**
     * Shares the object monitor with pushQueue, so a lock cannot be taken between pushQueue's
     * checks and the start of an upload.
     */
    private synchronized boolean tryLock() {
        if (pushing) {
            Logger.debug(logTag, "Pushing, cannot setLockState");
            return false;
        } else {
            Logger.debug(logTag, "locking");
            locked = true;
        }

        return true;
    }

    /**
     * Only clears the flag; a push delayed by the lock runs when its delayed message arrives.
     */
    private void unlock() {
        locked = false;
        Logger.debug(logTag, "unlocked");
    }

    /**
     * Posts pushMessage after timeDiff milliseconds, narrowed to int; each retry path goes through
     * here.
     */
    private void scheduleNextPush(long timeDiff) {
        Logger.debug(logTag, "setting push in " + timeDiff + " milliseconds");
        msgSender.sendDelayed(pushMessage, (int) timeDiff, null);
    }

    enum UploadEvent {
        UPLOAD_STARTED,
        UPLOAD_COMPLETED,
    }

    private void dispatchCallback(UploadEvent event, UploadManager.UploadResult<Enq, ResModel> result) {

        Logger.debug(logTag, "sending callback: " + event.name());

        // Without a listener both events are dropped; for UPLOAD_STARTED the result is always
        // null.
        if (uploadListener == null) {
            Logger.debug(logTag, "no listener set");
            return;
        }

        switch (event) {
            case UPLOAD_STARTED:
                uploadListener.onUploadStarted();
                break;
            case UPLOAD_COMPLETED:
                uploadListener.onUploadCompleted(result);
                break;
        }
    }

    private class UploadCallback implements UploadManager.UploadResultListener<Enq, ResModel> {

        // This gives access to the parent's class members
        final UploadQueueManager owner = UploadQueueManager.this;

        @Override
        public void onUploadResult(UploadManager.UploadResult<Enq, ResModel> uploadResult) {

            Logger.info(owner.logTag, "Upload result received");
            // Cleared first, so a later pushQueue call can start a new upload.
            owner.pushing = false;
            // Uses the same hash-code tag as the acquireLock call in pushQueue.
            ForegroundManager.getInstance().releaseLock(owner.appContext, String.valueOf(owner.hashCode()));
            // The sent elements leave the queue whether the upload succeeded or failed.
            owner.queue.remove(uploadResult.elements);
            if (uploadResult.success) {
                owner.looperHandler.reset();
            } else {
                Logger.warn(owner.logTag, "Upload result received with error");
                owner.looperHandler.onError(uploadResult.error);
            }

            owner.dispatchCallback(UploadEvent.UPLOAD_COMPLETED, uploadResult);
        }
    }

    // -- public interface

    @Override
    public void setApiClient(@NonNull ApiClient apiClient, IUploadListener<Enq, ResModel> uploadListener) {
        this.apiClient = apiClient;
        this.uploadListener = uploadListener;
    }

    @Override
    public boolean setLocked(boolean lockState) {

        // Unlocking always reports true; locking reports false while an upload is running.
        boolean result = true;

        if (lockState) {
            result = tryLock();
        } else {
            unlock();
        }

        return result;
    }

    @Override
    public void enqueue(Enq item) {
        queue.enqueue(item);
    }

    @Override
    public LinkedList<Enq> getQueue() {
        return queue.getQueue();
    }

    @Override
    public Enq getLastEnqueued() {
        return queue.getLastEnqueued();
    }

    @Override
    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    @Override
    public void replaceElement(Enq item) {
        // Replaces the queued element that has the same local id.
        queue.replace(item.getLocalId(), item);
    }

    /**
     * Tries to send data to the server
     */
    @Override
    public synchronized void pushQueue() {
        Logger.info(logTag, "Queue to be pushed");

        if (apiClient == null) {
            Logger.error(logTag, "null API");
            return;
        }

        // An upload is still running, so another attempt is scheduled in 60000 ms, one minute
        // later.
        if (pushing) {
            Logger.warn(logTag, "already pushing");
            scheduleNextPush(60000);
            return;
        }

        if (locked) {
            Logger.warn(logTag, "locked");
            scheduleNextPush(1000);
            return;
        }

        // An empty queue returns without scheduling any retry.
        if (queue.isEmpty()) {
            Logger.warn(logTag, "Queue is empty");
            return;
        }

        // The listener hears of the start before the pushing flag is set.
        dispatchCallback(UploadEvent.UPLOAD_STARTED, null);

        pushing = true;

        ForegroundManager.getInstance().acquireLock(appContext, String.valueOf(this.hashCode()));

        UploadCallback uploadCallback = new UploadCallback();

        // A new UploadManager is built for each push; uploadCallback receives its result.
        new UploadManager<>(appContext,
                serviceName,
                viewExtractor,
                callConstructor,
                null).upload(uploadMethod, queue, uploadCallback, apiClient, true);
    }

    /**
     * Called by NetworkRetryHandler, so its retries use the same delayed pushMessage as the busy
     * and locked cases.
     */
    @Override
    public void scheduleRetryAfter(long timeDiff) {
        scheduleNextPush(timeDiff);
    }

    @Override
    public ApiClient getApiClient() {
        return this.apiClient;
    }
}
