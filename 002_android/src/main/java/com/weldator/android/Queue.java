/*
 * Keeps a FIFO list of elements in memory and mirrors it as Gson JSON in PreferenceStore file
 * storage under one key. The constructor loads any stored elements, and enqueue, replace, clear
 * and most remove overloads rewrite the whole file after changing the list. Subclasses supply the
 * TypeToken Gson needs for the element type and a preEnqueueing check that can reject elements. An
 * optional size cap drops the oldest element when the queue is full.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

abstract class Queue<T extends Queue.IElement> implements ISerializable {
    private static final String LOG_TAG_SUFFIX = "QUEUE";

    interface IElement extends ISerializable {
        long getLocalId();
    }

    final String logTag;
    private final LinkedList<T> queue;
    /**
     * Gson cannot see T at runtime, so subclasses provide the concrete LinkedList<T> type used for
     * both writing and reading.
     */
    private final TypeToken<LinkedList<T>> typeToken;
    private final String storageKey;
    private final int queueMaxSize;

    Queue(String loggingPrefix, String storageKey) {
        this(loggingPrefix, storageKey, Integer.MAX_VALUE);
    }

    /**
     * TypeTokenCreation and loadQueue run inside this constructor, before subclass field
     * initializers, so subclass overrides of TypeTokenCreation and preEnqueueing must not depend
     * on subclass instance fields.
     */
    Queue(String loggingPrefix, String storageKey, int maxSize) {
        this.logTag = loggingPrefix + "-" + Queue.LOG_TAG_SUFFIX;
        this.storageKey = storageKey;
        this.typeToken = TypeTokenCreation();
        this.queue = new LinkedList<>();
        this.queueMaxSize = maxSize;

        loadQueue();
    }

    protected abstract TypeToken<LinkedList<T>> TypeTokenCreation();

    protected abstract boolean preEnqueueing(T element);

    void enqueue(@NonNull T element) {
        enqueueElement(element);
        storeQueue();
    }

    /**
     * Each element goes through the same check and cap as a single enqueue, but the file is
     * written only once, at the end.
     */
    void enqueue(@NonNull List<T> elements) {
        for (int i = 0; i < elements.size(); i++) {
            enqueueElement(elements.get(i));
        }

        storeQueue();
    }

    private void enqueueElement(T element) {
        Logger.debug(logTag, "Trying to enqueue element: " + element.toString());

        if (!preEnqueueing(element)) {
            Logger.error(logTag, "Pre-enqueuing operation unsuccessful. returning");
            return;
        }

        // With maxSize 3 and [a, b, c], enqueuing d removes a first, giving [b, c, d]. An element
        // rejected by preEnqueueing never causes an eviction.
        if (queue.size() >= queueMaxSize) {
            T removed = queue.removeFirst();
            Logger.error(logTag, "Queue size limit is reached, queue size: " + queue.size() + ", limit: " + queueMaxSize + ", removing element: " + removed.toString());
        }

        queue.add(element);

        Logger.debug(logTag, "Correctly enqueue element: " + element.toString());
    }

    void remove(@NonNull LinkedList<T> elementsToRemove) {
        Logger.debug(logTag, "removing list of " + elementsToRemove.size() + " elements");

        if (elementsToRemove.isEmpty()) {
            return;
        }

        // removeAll compares elements with equals, unlike the id-based overloads below.
        queue.removeAll(elementsToRemove);
        storeQueue();
    }

    void remove(@NonNull T elementToRemove) {
        Logger.debug(logTag, "removing 1 element");

        queue.remove(elementToRemove);
        storeQueue();
    }

    /**
     * Calls the non-storing remove(long) for each id and writes the file once afterwards, even
     * when no id matched.
     */
    void remove(Set<Long> elementsIds) {
        Logger.debug(logTag, "removing list of " + elementsIds.size() + " elements");

        for (Long elementId : elementsIds) {
            remove(elementId.longValue());
        }

        storeQueue();
    }

    /**
     * Writes storage only when an element was actually removed.
     */
    @Nullable
    T removeAndStore(Long visitId) {
        T element = remove(visitId.longValue());
        if (element != null) {
            storeQueue();
        }
        return element;
    }

    /**
     * Removes the first element with the id from memory only; the caller must store the queue, as
     * removeAndStore and remove(Set) do.
     */
    @Nullable
    T remove(long elementId) {
        Logger.debug(logTag, "removing element: " + elementId);

        Integer index = indexOf(elementId);
        if (index == null) {
            Logger.error(logTag, "element not found. ID: " + elementId);
            return null;
        }

        return queue.remove(index.intValue());
    }

    /**
     * Keeps the position: with [a, b, c], replacing b's id with x gives [a, x, c]. Nothing is
     * stored when the id is missing.
     */
    @Nullable
    T replace(long elementId, T newElement) {
        Logger.debug(logTag, "replacing element: " + elementId);

        Integer index = indexOf(elementId);
        if (index == null) {
            Logger.error(logTag, "element not found. ID: " + elementId);
            return null;
        }

        T oldElement = this.queue.remove(index.intValue());
        this.queue.add(index.intValue(), newElement);
        storeQueue();

        return oldElement;
    }


    @Nullable
    T getLastEnqueued() {
        return this.queue.isEmpty() ? null : this.queue.getLast();
    }


    @Nullable
    T getEnqueued(long elementId) {
        for (T element : this.queue) {
            if (element.getLocalId() == elementId) {
                return element;
            }
        }

        return null;
    }

    /**
     * Returns null when no element carries the id. The position itself comes from
     * LinkedList.indexOf, which compares by equals.
     */
    @Nullable
    private Integer indexOf(long elementId) {
        Integer index = null;

        for (T element : this.queue) {
            if (element.getLocalId() == elementId) {
                index = this.queue.indexOf(element);
                break;
            }
        }

        return index;
    }

    /**
     * Returns the live list, so changes made through it reach storage only on the next mutating
     * call.
     */
    LinkedList<T> getQueue() {
        return queue;
    }

    boolean isEmpty() {
        return queue.isEmpty();
    }


    /**
     * Throws NoSuchElementException on an empty queue, unlike getLastEnqueued, which returns null.
     */
    T getLast(){
        return queue.getLast();
    }

    void clear() {
        if (queue.isEmpty()) {
            return;
        }

        queue.clear();
        storeQueue();
    }

    /**
     * Any serialization or write failure is logged by exception class only, leaving the in-memory
     * list as it is.
     */
    private void storeQueue() {
        try {
            Gson gson = new Gson();
            String serializedQueue = gson.toJson(this.queue, typeToken.getType());

            Logger.debug(logTag, "storing queue");

            PreferenceStore.writeFile(storageKey, serializedQueue);
        } catch (Exception e) {
            Logger.error(logTag, "Exception storing queue, cause: " + e.getClass().getName());
        }
    }

    private void loadQueue() {
        Logger.debug(logTag, "Loading queue...");
        String serializedQueue = readQueueFromStorage();

        // When nothing is stored, the empty queue is written so the file exists for later reads.
        if (serializedQueue == null) {
            Logger.debug(logTag, "No stored queue found");

            storeQueue();

            return;
        }


        Logger.debug(logTag, "Found stored queue: " + serializedQueue);

        LinkedList<T> deserializedQueue;

        try {
            Gson gson = new Gson();

            deserializedQueue = gson.fromJson(serializedQueue, typeToken.getType());
            Logger.debug(logTag, "Queue correctly deserialized");
        } catch (Exception e) {
            Logger.error(logTag, "Error occurred during queue deserialization");
            // On a parse failure the queue starts empty, and the next mutating call overwrites the
            // stored data.
            return;
        }

        if (deserializedQueue != null) {
            // Loaded elements go through preEnqueueing and the size cap again and are then written
            // back. Elements that are now rejected or over the cap are therefore dropped from
            // storage too.
            this.enqueue(deserializedQueue);
        }

        Logger.debug(logTag, "Queue loaded");
    }

    // first looks for the old storage key, if it exists, it puts it under the new storage key and deletes the old one
    private String readQueueFromStorage(){
        // A value still held as a string preference is copied into file storage and the preference
        // removed, so later loads find it only in the file.
        String serializedQueue = PreferenceStore.getString(storageKey);

        if(serializedQueue != null){
            PreferenceStore.writeFile(storageKey, serializedQueue);
            PreferenceStore.remove(storageKey);
        }

        return PreferenceStore.readFile(storageKey);
    }

}
