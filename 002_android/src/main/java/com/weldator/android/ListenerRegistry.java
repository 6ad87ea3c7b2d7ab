/*
 * Two concurrent maps hold the registrations: one from each listener to its events, one from each
 * event to its listeners, so getListeners needs only one lookup. register writes to both maps and
 * calls the optional first/last listener for the very first registration and for the first
 * registration of an event. unregister removes the listener from the event's set and reports the
 * last registration of an event when that set empties. The bulk methods turn the array into a set
 * first. Lookups return new sets.
 */
package com.weldator.android;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the registrations of listeners to events, indexed both by listener and by event,
 * and notifies the first/last registration listener.
 */
class ListenerRegistry<LISTENER, EVENT extends Enum<EVENT>> {

	private final String registrationTag;

	private final ICallbackRegistrationHandler.IFirstLastRegistrationListener<EVENT> firstLastListener;

	private final ConcurrentHashMap<LISTENER, Set<EVENT>> eventsByListener = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<EVENT, Set<LISTENER>> listenersByEvent = new ConcurrentHashMap<>();

	ListenerRegistry(final String registrationTag, final ICallbackRegistrationHandler.IFirstLastRegistrationListener<EVENT> listener) {
		// Example: a tag of "GEO" becomes "GEO-REGISTRATIONS", which prefixes the log messages.
		this.registrationTag = registrationTag + '-' + "REGISTRATIONS";
		this.firstLastListener = listener;
	}

	public void registerAll(LISTENER listener, EVENT[] events) {

		if(listener == null || events == null) {
			return;
		}

		// Copying into a set drops repeated events, so an array of A, A, B registers A and B once
		// each.
		Set<EVENT> set = new CopyOnWriteArraySet<>(Arrays.asList(events));

		for(EVENT event : set) {
			register(listener, event);
		}
	}

	public void register(LISTENER listener, EVENT event) {

		if(listener == null || event == null) {
			return;
		}

		// First/Last registration callback
		if(eventsByListener.isEmpty() && firstLastListener != null) {
			// This is checked before the put below, so it fires only while no listener has an
			// entry at all.
			firstLastListener.onFirstRegistration();
		}

		Set<EVENT> events = eventsByListener.get(listener);
		if(events == null) {
			events = new CopyOnWriteArraySet<>();
		}
		events.add(event);
		// A new set needs this put. An existing set is stored again as the same instance.
		eventsByListener.put(listener, events);

		// First/Last registration callback
		if(!listenersByEvent.containsKey(event) && firstLastListener != null) {
			// This is checked before the event's set is put, so it fires only when the event has
			// no entry yet.
			firstLastListener.onFirstRegistration(event);
		}

		Set<LISTENER> listeners = listenersByEvent.get(event);
		if(listeners == null) {
			listeners = new CopyOnWriteArraySet<>();
		}
		listeners.add(listener);
		listenersByEvent.put(event, listeners);

	}

	public void unregisterAll(LISTENER listener, EVENT[] events) {

		if(listener == null || events == null) {
			return;
		}

		Set<EVENT> set = new CopyOnWriteArraySet<>(Arrays.asList(events));

		for(EVENT event : set) {
			unregister(listener, event);
		}
	}

	public boolean unregister(LISTENER listener, EVENT event) {

		if(listener == null || event == null) {
			return false;
		}

		// Check that we have an entry for this listener
		if(!eventsByListener.containsKey(listener)) {
			Logger.warning(registrationTag,"No Such Listener: " +listener.toString());
			return false;
		}

		// Check that there is a registration for this event
		Set<EVENT> events = eventsByListener.get(listener);
		// A null set passes this check, and the event-side checks below decide instead.
		if(events != null && !events.contains(event)) {
			Logger.warning(registrationTag,"No Such registration for Listener: " +listener.toString()+"; "+event.name());
			return false;
		}

		// Check that we have an entry for this event
		Set<LISTENER> listeners = listenersByEvent.get(event);
		if(listeners == null) {
			Logger.error(registrationTag,"No entry for event: " +event.name());
			return false;
		}

		if(!listeners.contains(listener)) {
			Logger.error(registrationTag,"No such listener for event: " +event.name());
			return false;
		}

		listeners.remove(listener);
		// Removing the event key here lets a later register call fire onFirstRegistration(event)
		// again.
		if(listeners.isEmpty()) {
			listenersByEvent.remove(event);

			// First/Last registration callback
			if(firstLastListener != null) {
				firstLastListener.onLastRegistration(event);
			}

		}

		return true;
	}

	public Set<LISTENER> getListeners(EVENT event) {

		if(event == null) {
			return new CopyOnWriteArraySet<>();
		}

		// Callers get a copy, so changing it does not change the registry. A null or unknown event
		// gives an empty set.
		Set<LISTENER> res = new CopyOnWriteArraySet<>();
		Set<LISTENER> listeners = listenersByEvent.get(event);
		if(listeners != null) {
			res.addAll(listeners);
		}

		return res;
	}

	public Set<LISTENER> getListenersForEvents(EVENT[] events) {

		if(events == null) {
			return new CopyOnWriteArraySet<>();
		}

		// Because results are collected into a set, a listener registered for several of the
		// events appears only once.
		Set<LISTENER> res = new CopyOnWriteArraySet<>();
		for(EVENT event : events) {
			res.addAll(getListeners(event));
		}

		return res;
	}
}
