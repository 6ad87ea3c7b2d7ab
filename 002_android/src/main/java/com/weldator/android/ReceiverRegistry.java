package com.weldator.android;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delivers callbacks to each receiver on the Looper of the thread that registered it,
 * falling back to the main thread when that thread has no Looper.
 * @param <T> The interface of the receiver
 */
class ReceiverRegistry<T> {
	private final ConcurrentHashMap<T, Handler> handlersByReceiver = new ConcurrentHashMap<>();
	private final Handler mainHandler;
	private T receiver;

	/**
	 * @return true if the code is executed from the UI thread or from a thread with a Looper, false otherwise
	 */
	static boolean isOnMainThread() {
		// True on any thread that has a Looper, not only the main thread.
		return Thread.currentThread() == Looper.getMainLooper().getThread() || Looper.myLooper() != null;
	}

	ReceiverRegistry() {

		// new Handler() binds to the current thread's Looper, so this handler runs on the
		// constructing thread when it has one. Otherwise the main Looper is used.
		if(isOnMainThread()) {
			mainHandler = new Handler();
		} else {
			mainHandler = new Handler(Looper.getMainLooper());
		}
	}

	private boolean isValidReceiver(T receiver) {

		if(receiver == null) {
			Logger.error("CARRIER", "The receiver cannot be null");
			return false;
		}

		return true;
	}

	/**
	 * This method sets the receiver field and registers the receiver through {@link #addReceiver(Object)}.
	 * @param receiver the callback object the user has registered
	 * @return the same instance upon which the method is invoked, for chaining
	 */
	ReceiverRegistry<T> setReceiver(T receiver) {

		if(!isValidReceiver(receiver)) {
			return this;
		}

		this.receiver = receiver;
		addReceiver(receiver);

		return this;
	}

	T getReceiver() {
		return receiver;
	}

	/**
	 * This method generates the {@link Handler} for the receiver and registers it in the internal map.
	 * If there is no executing Looper, we run callbacks on the UI thread, otherwise the current thread.
	 * @param receiver the callback object the user has registered
	 * @return the same instance upon which the method is invoked, for chaining
	 */
	ReceiverRegistry<T> addReceiver(T receiver) {

		if(!isValidReceiver(receiver)) {
			return this;
		}

		Handler handler;
		if(isOnMainThread()) {
			// Callbacks for this receiver run on the Looper of the thread that adds it.
			handler = new Handler(Looper.myLooper());
		} else {
			// Falls back to the handler built by the constructor.
			handler = mainHandler;
		}

		// Adding the same receiver again replaces its handler with one for the current thread.
		handlersByReceiver.put(receiver, handler);

		return this;
	}

	/**
	 * This method removes the {@link Handler} associated to the receiver and removes the current 'receiver' if the argument is the same
	 * @param receiver the callback object the user has registered
	 */
	void removeReceiver(T receiver) {

		if(!isValidReceiver(receiver)) {
			return;
		}

		handlersByReceiver.remove(receiver);

		// Reference comparison: only the same instance clears the current receiver.
		if(receiver == this.receiver) {
			this.receiver = null;
		}
	}

	Set<T> getReceivers() {
		// Live key view of the map, not a copy. Iterating it is weakly consistent while receivers
		// are added or removed.
		return ((AbstractMap<T, Handler>) handlersByReceiver).keySet();
	}

	/**
	 * This method posts a runnable on the handler of the receiver, if the receiver is registered
	 * @param runnable the Runnable to execute
	 * @param receiver the receiver of the Runnable
	 */
	void post(Runnable runnable, T receiver) {
		// Nothing is posted for a receiver that isn't registered, null included.
		Handler handler = receiver == null ? null : handlersByReceiver.get(receiver);
		if(handler != null) {
			handler.post(runnable);
		}
	}

	/**
	 * This method clears the map
	 */
	void clear() {
		// Only handlers are cleared; the receiver field is kept.
		handlersByReceiver.clear();
	}

}
