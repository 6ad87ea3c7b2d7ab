/*
 * Fixed-capacity ring that keeps the latest elements, overwriting the oldest once full, and reads
 * them back oldest first. writeIndex marks the next slot to fill, and both emptiness and the
 * oldest slot are inferred from slots that are still null.
 */
package com.weldator.android;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

@SuppressWarnings("unused")
class CircularBuffer<T> implements ISerializable {

    private static final int DEFAULT_SIZE = 8;

    private int size;
    private int writeIndex;
    private final T[] buffer;

    CircularBuffer() {
        this.size = DEFAULT_SIZE;
        this.writeIndex = 0;
        this.buffer = (T[]) new Object[DEFAULT_SIZE];
    }

    CircularBuffer(int size) {
        if(size > 0) {
            this.size = size;
            this.writeIndex = 0;
            this.buffer = (T[]) new Object[size];
        }
        else {
            throw new IllegalArgumentException("size must be  grater than 0");
        }
    }

    private void checkEmpty() {
        if(isEmpty()) {
            throw new NoSuchElementException("The buffer is empty");
        }
    }

    private int getMostRecentElementIndex() {
        checkEmpty();

        // The slot just before writeIndex, wrapping around: size 8 with writeIndex 0 gives 7.
        return (writeIndex + size - 1) % size;
    }

    private int getLeastRecentElementIndex() {
        checkEmpty();

        // Before the ring fills, the slots after the newest are still null, so the scan moves
        // forward until it wraps to slot 0; e.g. size 8 holding 3 elements starts at 3 and stops
        // at 0.
        int i = (getMostRecentElementIndex() + 1) % size;

        while (buffer[i] == null) {
            i = (i + 1 + size) % size;
        }
        return i;
    }

    void addElement(T e) {
        buffer[writeIndex] = e;
        writeIndex = (writeIndex + 1) % size;
    }

    boolean isEmpty() {
        // Slot 0 receives the first element added, so it is null only before any add.
        return (buffer[0] == null);
    }

    T getMostRecentElement() {
        checkEmpty();
        return buffer[getMostRecentElementIndex()];
    }

    T getLeastRecentElement() {
        checkEmpty();
        return buffer[getLeastRecentElementIndex()];
    }

    LinkedList<T> asList(){
        LinkedList<T> list = new LinkedList<>();

        if(isEmpty()) {
            return list;
        }

        // Example of the wrapped branch: size 4 after five adds has writeIndex 1, newest at 0 and
        // oldest at 1, so slots 1..3 are copied, then slot 0.
        if(getMostRecentElementIndex() >= getLeastRecentElementIndex()) {
            list.addAll(Arrays.asList(buffer).subList(getLeastRecentElementIndex(), getMostRecentElementIndex() + 1));
        }
        else {
            list.addAll(Arrays.asList(buffer).subList(getLeastRecentElementIndex(), size));
            list.addAll(Arrays.asList(buffer).subList(0, getMostRecentElementIndex() + 1));
        }

        return list;
    }

    ListIterator<T> getIterator() {
        return asList().listIterator();
    }

}
