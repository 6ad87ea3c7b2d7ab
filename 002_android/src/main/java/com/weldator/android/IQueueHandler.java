/*
 * Declares a queue of Enq items that can be added, replaced, peeked, cleared and uploaded through
 * an ApiClient, with an IUploadListener told when the upload starts and handed the UploadResult;
 * uploading can be paused or stopped.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;

interface IQueueHandler<Enq, ResModel> {

    interface IUploadListener<Enq, ResModel> {

        void onUploadStarted();

        void onUploadCompleted(ResourceUploader.UploadResult<Enq, ResModel> result);

    }

    void replaceElement(Enq resourceObject);

    void enqueue(Enq resourceObject);

    void clear();

    boolean isEmpty();

    LinkedList<Enq> getQueue();

    @Nullable
    Enq peek();

    void startUpload(@NonNull ApiClient apiClient, IUploadListener<Enq, ResModel> listener);

    void stopUpload();

    boolean setPaused(boolean paused);

}
