/*
 * Maps each registered receiver to the Android Handler its callbacks should be posted to, so work
 * reaches a receiver on the thread it registered from when that thread has a Looper. setReceiver
 * also records a single current receiver, which unregister clears when that receiver is removed.
 * The map is a ConcurrentHashMap, so registration and lookup can happen on different threads.
 */
package com.weldator.android;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ReceiverHandlerRegistry<T> {

    private T currentReceiver;

    private final ConcurrentHashMap<T, Handler> handlers = new ConcurrentHashMap<>();

    // Handler used for receivers registered from threads without a looper
    private final Handler defaultHandler;

    static boolean isMainThread() {
        // Despite its name, this returns true for any thread that has a Looper, not only the main
        // thread.
        return (Thread.currentThread() == Looper.getMainLooper().getThread()) || (Looper.myLooper() != null);
    }

    private boolean isValidReceiver(T receiver) {
        if (receiver == null) {
            Logger.error("CARRIER", "The receiver cannot be null");
            return false;
        }
        return true;
    }

    ReceiverHandlerRegistry() {
        // new Handler() binds to the current thread's Looper; threads without one fall back to the
        // main Looper.
        if (isMainThread()) {
            this.defaultHandler = new Handler();
        } else {
            this.defaultHandler = new Handler(Looper.getMainLooper());
        }
    }

    ReceiverHandlerRegistry<T> setReceiver(T receiver) {
        if (!isValidReceiver(receiver)) return this;
        this.currentReceiver = receiver;
        register(receiver);
        return this;
    }

    T getReceiver() {
        return currentReceiver;
    }

    ReceiverHandlerRegistry<T> register(T receiver) {
        if (!isValidReceiver(receiver)) return this;
        Handler h;
        // Threads with a Looper get a Handler on their own Looper; all other threads share
        // defaultHandler.
        if (isMainThread()) {
            h = new Handler(Looper.myLooper());
        } else {
            h = defaultHandler;
        }
        // Registering the same receiver again replaces its handler with one for the current
        // thread.
        handlers.put(receiver, h);
        return this;
    }

    void unregister(T receiver) {
        if (!isValidReceiver(receiver)) return;
        handlers.remove(receiver);
        if (receiver == currentReceiver) {
            currentReceiver = null;
        }
    }

    Set<T> getReceivers() {
        // Returns the live key view, so later registrations and removals show up in it.
        return ((AbstractMap<T, Handler>) handlers).keySet();
    }

    void post(Runnable runnable, T key) {
        Handler h = handlers.get(key);
        // Posting for a receiver that is not registered is silently dropped.
        if (h != null) {
            h.post(runnable);
        }
    }

    void clear() {
        // Removes every handler but leaves currentReceiver set.
        this.handlers.clear();
    }
}
