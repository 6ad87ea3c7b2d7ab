package com.weldator.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds information about which listener classes have been registered for the events
 * supported by the module
 */
final class CallbackRegistry<LISTENER, EVENT extends Enum<EVENT>> {

    private final String serviceName;
    private final String logTag;
    private final AppStateListenerRegistry<Class<? extends LISTENER>, EVENT> listenersByClass;
    private final Class<? extends EVENT> eventType;
    private final Class<? extends LISTENER> listenerType;

    interface CallbackPolicy<EVENT> {
        /**
         * Checks whether the listener named listenerClassName can be registered for event
         *
         * @param listenerClassName the name of the listener to be tested
         * @param event             the event for which the listener is to be registered
         * @return whether the listener may be registered for event
         */
        boolean canAddListener(String listenerClassName, EVENT event);

        /**
         * Checks whether the listener with type listenerClassName has been registered for event
         *
         * @param listenerClassName the name of the listener to be tested
         * @param event             the event for which the listener is to be checked
         * @return whether the listener is registered for event
         */
        boolean isRegisteredFor(String listenerClassName, EVENT event);

        /**
         * Lists all possible names of listener implementations consumer may provide for event
         *
         * @param event the event to check
         * @return a set of names of listeners
         */
        Set<String> getCallbackNamesFor(EVENT event);
    }

    private final CallbackPolicy<EVENT> policy;

    /**
     * Listener classes are resolved during construction, so the policy must already answer
     * getCallbackNamesFor.
     */
    CallbackRegistry(String logTag,
                            String serviceName,
                            Class<? extends EVENT> enumClass,
                            Class<? extends LISTENER> listenerClass,
                            CallbackPolicy<EVENT> registerPolicy) {
        this.logTag = logTag + "-" + "CALLBACK_CLASS";
        this.serviceName = serviceName;
        this.policy = registerPolicy;
        this.listenersByClass = new AppStateListenerRegistry<>(this.logTag, null);

        this.eventType = enumClass;
        this.listenerType = listenerClass;

        registerListeners();
    }

    /**
     * For every enum constant, the callback names from the policy are resolved to classes. Found
     * classes are registered for that event. Names with no class are gathered with the events that
     * asked for them.
     */
    private void registerListeners() {

        Map<String, Set<EVENT>> map = new HashMap<>();

        for (EVENT event : eventType.getEnumConstants()) {
            Set<String> callbackNames = policy.getCallbackNamesFor(event);
            HashSet<Class<? extends LISTENER>> listenerClasses = new HashSet<>();

            for (String callbackName : callbackNames) {

                Class<? extends LISTENER> listenerClass;

                // A new factory is made for every name.
                ListenerFactory factory = new ListenerFactory(serviceName);
                listenerClass = factory.findListenerClass(callbackName, this.listenerType);
                if (listenerClass == null) {
                    if (!map.containsKey(callbackName)) {
                        map.put(callbackName, new HashSet<EVENT>());
                    }

                    Set<EVENT> set = map.get(callbackName);
                    // Never null here, since the key was just put.
                    if (set != null) {
                        set.add(event);
                    }
                } else {
                    listenerClasses.add(listenerClass);
                }
            }

            Logger.debug(logTag, event.name() + ": " + listenerClasses);
            for (Class<? extends LISTENER> clazz : listenerClasses) {
                listenersByClass.add(clazz, event);
            }
        }

        for (String callbackName : map.keySet()) {

            Set<EVENT> set = map.get(callbackName);
            // Every key was given a set above, so this return is not reached in practice. If it
            // were, it would end the whole method.
            if (set == null) {
                return;
            }

            for (EVENT evt : set) {
                // No class implements callbackName; the policy is queried but its answer is not used
                policy.isRegisteredFor(callbackName, evt);
            }
        }
    }

    /**
     * The policy can veto a class per event.
     */
    private boolean tryAddListener(Class<? extends LISTENER> listenerClass, EVENT event) {
        if (!policy.canAddListener(listenerClass.getName(), event)) {
            return false;
        }

        listenersByClass.add(listenerClass, event);
        return true;
    }

    /**
     * Removal is refused while the policy reports the class as registered for the event.
     */
    private boolean tryRemoveListener(Class<? extends LISTENER> clazz, EVENT events) {

        if (policy.isRegisteredFor(clazz.getName(), events)) {
            return false;
        }

        listenersByClass.remove(clazz, events);
        return true;
    }

    /**
     * Listeners are resolved from classes on every call. Classes for which the factory returns
     * null are dropped.
     */
    private Set<LISTENER> resolveListeners(Set<Class<? extends LISTENER>> classes) {
        Set<LISTENER> result = new HashSet<>();

        for (Class<? extends LISTENER> clazz : classes) {

            LISTENER item;

            ListenerFactory factory = new ListenerFactory(serviceName);
            item = factory.createListener(clazz);
            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }

    public boolean addListeners(Class<? extends LISTENER> clazz, EVENT[] events) {

        // The class is validated before the policy is asked anything.
        if (ListenerFactory.validate(clazz) != ListenerFactory.ResolveStatus.SUCCESS) {
            return false;
        }

        // Stops at the first refusal. Events already added stay added.
        for (EVENT event : events) {
            if (!tryAddListener(clazz, event)) {
                return false;
            }
        }

        return true;
    }

    public boolean addListener(Class<? extends LISTENER> clazz, EVENT event) {

        if (ListenerFactory.validate(clazz) != ListenerFactory.ResolveStatus.SUCCESS) {
            return false;
        }

        return tryAddListener(clazz, event);
    }

    public boolean removeListeners(Class<? extends LISTENER> clazz, EVENT[] events) {

        for (EVENT event : events) {
            if (!tryRemoveListener(clazz, event)) {
                return false;
            }
        }

        return true;
    }

    public boolean removeListener(Class<? extends LISTENER> listenerInterface, EVENT events) {
        return tryRemoveListener(listenerInterface, events);
    }

    public Set<Class<? extends LISTENER>> getListenerClasses(EVENT event) {
        return listenersByClass.getKeys(event);
    }

    public Set<Class<? extends LISTENER>> getListenerClassesFor(EVENT[] events) {
        return listenersByClass.getKeys(events);
    }

    public Set<LISTENER> getListeners(EVENT event) {
        return resolveListeners(getListenerClasses(event));
    }

    public Set<LISTENER> getListenersFor(EVENT[] events) {
        return resolveListeners(getListenerClassesFor(events));
    }
}
