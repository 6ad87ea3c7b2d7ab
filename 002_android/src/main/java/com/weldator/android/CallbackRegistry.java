/*
 * Keeps, for each enum event, the set of listener classes registered for it, mirroring a
 * persistent CallbackStore that holds class names. At construction it rebuilds the in-memory
 * registry from the store and drops stored names whose classes cannot be loaded. Register and
 * unregister calls write the store first and change the in-memory registry only if the store
 * reports a change. getListeners creates fresh instances of the registered classes on every call.
 */
package com.weldator.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Container delegated to get the instances of a listener class given its class.
 * It can validate callback classes. The registration is stored through the configuration
 */
final class CallbackRegistry <LISTENER, EVENT extends Enum<EVENT>> {
    /**
     * In-memory map from each listener class to its events, queried by getCallbackClasses.
     */
    private final ListenerRegistry<Class<? extends LISTENER>, EVENT> callbacksByClass;
    private final String callbackLogTag;
    private final CallbackStore<EVENT> configuration;
    private final String serviceName;
    private final Class<? extends EVENT> eventType;
    private final Class<? extends LISTENER> listenerType;

    interface CallbackStore<EVENT> {
        Set<String> getCallbackNames(EVENT event);
        boolean addCallbackEvent(String className, EVENT event);
        boolean removeCallbackEvent(String className, EVENT event);
    }

    CallbackRegistry(
            String logTag, String serviceName, Class<? extends EVENT> eventType,
            Class<? extends LISTENER> listenerType, CallbackStore<EVENT> configuration
    ) {
        this.callbackLogTag = logTag + "-" + "CALLBACK_CLASS";
        this.serviceName = serviceName;
        this.configuration = configuration;
        this.callbacksByClass = new ListenerRegistry<>(callbackLogTag, null);
        this.eventType = eventType;
        this.listenerType = listenerType;
        // Must run after every field is set, since it reads configuration, eventType, listenerType
        // and callbacksByClass.
        indexListeners();
    }

    /**
     * Walks every constant of the event enum and loads each stored class name as a subclass of
     * listenerType, registering the loadable ones. Names that fail to load are gathered with the
     * events they were stored under. They are removed from the store only after all events are
     * processed.
     */
    private void indexListeners() {
        Map<String, Set<EVENT>> missing = new HashMap<>();
        for (EVENT event : eventType.getEnumConstants()) {
            Set<String> classNames = configuration.getCallbackNames(event);
            Set<Class<? extends LISTENER>> listeners = new HashSet<>();
            for (String className : classNames) {
                CallbackValidator validator = new CallbackValidator(serviceName);
                Class<? extends LISTENER> listenerClass = validator.loadClass(
                        className, listenerType
                );
                if (listenerClass == null) {
                    if (!missing.containsKey(className)) {
                        missing.put(className, new HashSet<EVENT>());
                    }
                    Set<EVENT> events = missing.get(className);
                    if (events != null) {
                        events.add(event);
                    }
                    continue;
                }
                listeners.add(listenerClass);
            }
            Logger.debug(callbackLogTag, event.name() + ": " + listeners);
            for (Class<? extends LISTENER> listenerClass : listeners) {
                callbacksByClass.register(listenerClass, event);
            }
        }
        for (String className : missing.keySet()) {
            Set<EVENT> events = missing.get(className);
            if (events == null) {
                return;
            }
            for (EVENT event : events) {
                // Remove the stored registrations of callback classes that cannot be loaded
                configuration.removeCallbackEvent(className, event);
            }
        }
    }

    /**
     * The store decides: if addCallbackEvent returns false, the in-memory registry is left as is
     * and false is returned.
     */
    private boolean registerCallback(Class<? extends LISTENER> callbackClass, EVENT event) {
        boolean added = configuration.addCallbackEvent(callbackClass.getName(), event);
        if (!added)
            return false;
        callbacksByClass.register(callbackClass, event);
        return true;
    }

    private boolean unregisterCallback(Class<? extends LISTENER> callbackClass, EVENT event) {
        boolean removed = configuration.removeCallbackEvent(callbackClass.getName(), event);
        if (!removed)
            return false;
        callbacksByClass.unregister(callbackClass, event);
        return true;
    }

    /**
     * Builds a new instance for each class on each call. Classes that fail to instantiate are left
     * out, so the result can be smaller than the class set.
     */
    private Set<LISTENER> instantiateListeners(Set<Class<? extends LISTENER>> callbackClasses) {
        Set<LISTENER> listeners = new HashSet<>();
        for (Class<? extends LISTENER> listenerClass : callbackClasses) {
            CallbackValidator validator = new CallbackValidator(serviceName);
            LISTENER listener = validator.instantiate(listenerClass);
            if (listener != null) {
                listeners.add(listener);
            }
        }
        return listeners;
    }

    /**
     * Validates once, then registers event by event and stops at the first event the store
     * rejects. Events already registered stay registered, so false can mean partial registration.
     */
    public boolean registerAll(Class<? extends LISTENER> callbackClass, EVENT[] events) {
        if (CallbackValidator.validateCallbackClass(callbackClass)!=CallbackValidator.ValidationResult.SUCCESS) {
            return false;
        }
        for (EVENT event : events) {
            if (!registerCallback(callbackClass, event)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Short-circuits, so an invalid class is never written to the store.
     */
    public boolean register(Class<? extends LISTENER> callbackClass, EVENT event) {
        return CallbackValidator.validateCallbackClass(callbackClass) == CallbackValidator.ValidationResult.SUCCESS
                && registerCallback(callbackClass, event);
    }

    /**
     * No class validation here. It stops at the first failed removal, and events removed before
     * that stay removed.
     */
    public boolean unregisterAll(Class<? extends LISTENER> callbackClass, EVENT[] events) {
        for (EVENT event : events) {
            if (!unregisterCallback(callbackClass, event)) {
                return false;
            }

        }
        return true;
    }

    public boolean unregister(Class<? extends LISTENER> callbackClass, EVENT event) {
        return unregisterCallback(callbackClass, event);
    }


    public Set<Class<? extends LISTENER>> getCallbackClasses(EVENT event) {
        return callbacksByClass.getListeners(event);
    }

    public Set<Class<? extends LISTENER>> getCallbackClasses(EVENT[] events) {
        return callbacksByClass.getListenersForEvents(events);
    }


    /**
     * Returns new listener objects each time rather than shared ones.
     */
    public Set<LISTENER> getListeners(EVENT event) {
        return instantiateListeners(getCallbackClasses(event));
    }

    public Set<LISTENER> getListeners(EVENT[] events) {
        return instantiateListeners(getCallbackClasses(events));
    }


}
