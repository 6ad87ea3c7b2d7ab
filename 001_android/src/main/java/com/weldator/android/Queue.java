/*
 * Keeps an ordered, optionally size-capped list of elements carrying a local id, and saves it as
 * JSON in StorageHelper under the subclass's key. Subclasses supply the Gson type token and a
 * preEnqueueing check that can veto an element. The constructor reloads the saved list, first
 * moving any copy left in legacy storage, and replays it through enqueue so the veto and cap also
 * apply to restored elements. Most mutators save immediately, but remove(long) does not;
 * removeAndStore and the set-based remove add the save.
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
    private final static String LOG_TAG_SUFFIX = "QUEUE";

    /**
     * Oldest element first; the cap drops from this end.
     */
    private final LinkedList<T> queue;
    final String logTag;
    private final String storageKey;
    private final int queueMaxSize;
    private final TypeToken<LinkedList<T>> typeToken;

    Queue(String serviceName, String storageKey) {
        this(serviceName, storageKey, Integer.MAX_VALUE);
    }

    Queue(String serviceName, String storageKey, int queueMaxSize) {
        logTag = serviceName + "-" + LOG_TAG_SUFFIX;
        this.storageKey = storageKey;
        // Called from this constructor, so a subclass implementation runs before that subclass's
        // own fields are initialised.
        this.typeToken = TypeTokenCreation();
        this.queue = new LinkedList<>();
        this.queueMaxSize = queueMaxSize;
        // Must come after the queue and type token are set, since loading deserialises with the
        // token and fills the list.
        loadQueue();
    }

    protected abstract boolean preEnqueueing(T element);

    protected abstract TypeToken<LinkedList<T>> TypeTokenCreation();

    void enqueue(@NonNull T element) {
        enqueueElement(element);
        storeQueue();
    }

    /**
     * Writes storage once after all elements rather than once per element.
     */
    void enqueue(@NonNull List<T> elements) {
        for (int i = 0; i < elements.size(); i++) {
            enqueueElement(elements.get(i));
        }
        storeQueue();
    }

    void remove(@NonNull LinkedList<T> elements) {
        Logger.debug(logTag, "removing list of " + elements.size() + " elements");
        if (elements.isEmpty())
            return;
        // Matching uses the elements' equals, not their local ids.
        queue.removeAll(elements);
        storeQueue();
    }

    void remove(@NonNull T element) {
        Logger.debug(logTag, "removing 1 element");
        queue.remove(element);
        storeQueue();
    }

    /**
     * Each id is removed without saving, and a single save follows the loop.
     */
    void remove(Set<Long> elementsIds) {
        Logger.debug(logTag, "removing list of " + elementsIds.size() + " elements");
        for (long id : elementsIds) {
            remove(id);
        }
        storeQueue();
    }

    @Nullable
    T replace(long id, T newElement) {
        Logger.debug(logTag, "replacing element: " + id);
        Integer idx = indexOf(id);
        if (idx == null) {
            Logger.warn(logTag, "element not found. ID: " + id);
            return null;
        }
        T old = queue.remove(idx.intValue());
        queue.add(idx, newElement);
        storeQueue();
        return old;
    }

    @Nullable
    T removeAndStore(Long id) {
        T removed = remove(id.longValue());
        if (removed != null)
            storeQueue();
        return removed;
    }

    @Nullable
    T remove(long id) {
        Logger.debug(logTag, "removing element: " + id);
        Integer idx = indexOf(id);
        if (idx == null) {
            Logger.warn(logTag, "element not found. ID: " + id);
            return null;
        }
        return queue.remove(idx.intValue());
    }

    @Nullable
    T getLastEnqueued() {
        return queue.isEmpty()
                ? null
                : queue.getLast();
    }

    @Nullable
    T getEnqueued(long id) {
        for (T el : queue) {
            if (el.getLocalId() == id)
                return el;
        }
        return null;
    }

    /**
     * Returns the live list; changes made through it are saved only when a later mutator stores
     * the queue.
     */
    LinkedList<T> getQueue() {
        return queue;
    }

    boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Unlike getLastEnqueued, this throws on an empty queue.
     */
    T getLast() {
        return queue.getLast();
    }

    void clear() {
        if (queue.isEmpty())
            return;
        queue.clear();
        storeQueue();
    }

    /**
     * A vetoed element is dropped. At the cap the oldest is evicted first, e.g. with a limit of 3
     * and 3 queued, adding one removes the first and the size stays 3.
     */
    private void enqueueElement(T element) {
        Logger.debug(logTag, "Trying to enqueue element: " + element.toString());
        if (!preEnqueueing(element)) {
            Logger.warn(logTag, "Pre-enqueuing operation unsuccessful. returning");
            return;
        }
        if (queue.size() >= queueMaxSize) {
            T removedElement = queue.removeFirst();
            Logger.warn(logTag, "Queue size limit is reached, queue size: " + queue.size() + ", limit: " + queueMaxSize + ", removing element: " + removedElement.toString());
        }
        queue.add(element);
        Logger.debug(logTag, "Correctly enqueue element: " + element.toString());
    }

    /**
     * Failures are logged and swallowed; the in-memory queue stays as it is.
     */
    private void storeQueue() {
        try {
            String queueJson = new Gson().toJson(queue, typeToken.getType());
            Logger.debug(logTag, "storing queue");
            StorageHelper.put(storageKey, queueJson);
        } catch (Exception e) {
            Logger.warn(logTag, "Exception storing queue, cause: " + e.getClass().getName());
        }
    }

    private void loadQueue() {
        Logger.debug(logTag, "Loading queue...");

        String queueJson = readQueueFromStorage();
        if (queueJson == null) {
            Logger.debug(logTag, "No stored queue found");
            // With nothing saved yet, an empty list is written so later reads find a stored value.
            storeQueue();
            return;
        } else {
            Logger.debug(logTag, "Found stored queue: " + queueJson);
        }

        LinkedList<T> queue;
        try {
            Gson gson = new Gson();
            queue = gson.fromJson(queueJson, typeToken.getType());
            Logger.debug(logTag, "Queue correctly deserialized");
        } catch (Exception exc) {
            Logger.warn(logTag, "Error occurred during queue deserialization");
            // A parse failure leaves the queue empty and does not overwrite the stored JSON.
            return;
        }

        if (queue != null)
            enqueue(queue);

        Logger.debug(logTag, "Queue loaded");
    }

    private String readQueueFromStorage() {
        // content still kept in the legacy storage is moved to the current storage

        String content = StorageHelper.getLegacy(storageKey);

        // Legacy content is copied to current storage and then deleted from legacy, so the move
        // happens once.
        if (content != null) {
            // store the old content to the current storage
            StorageHelper.put(storageKey, content);
            // remove it from the legacy storage
            StorageHelper.remove(storageKey);
        }

        // finally return the content from the current storage
        return StorageHelper.get(storageKey);
    }

    @Nullable
    private Integer indexOf(long id) {
        for (T el : queue) {
            if (el.getLocalId() == id)
                return queue.indexOf(el);
        }
        return null;
    }

    interface IElement extends ISerializable {
        long getLocalId();
    }
}
