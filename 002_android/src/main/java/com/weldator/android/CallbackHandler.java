/*
 * Keeps listeners grouped by a registration key and, within each key's ListenerRegistry, by enum
 * state. addListener creates a key's registry on first use, removeListener only acts on keys that
 * already have one, and getListenersForTransition merges the listeners of the old and new state
 * into one set. Every registry is built with the same derived log tag and the same
 * first/last-registration listener.
 */
package com.weldator.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class CallbackHandler<LISTENER, STATE extends Enum<STATE>, REGISTRATION> {
    private final String logTag;

    private final ICallbackRegistrationHandler.IFirstLastRegistrationListener<STATE> listener;

    /**
     * Registries are created lazily and are never removed here, so a key keeps its entry even
     * after all of its listeners are unregistered.
     */
    private final Map<REGISTRATION, ListenerRegistry<LISTENER, STATE>> registrations = new HashMap<>();

    CallbackHandler(String mainTag, ICallbackRegistrationHandler.IFirstLastRegistrationListener<STATE> listener) {
        // For example, a mainTag of "NET" gives the tag "NET-CALLBACK_HANDLER".
        this.logTag = mainTag + "-" + "CALLBACK_HANDLER";
        this.listener = listener;
    }

    private void ensureRegistration(REGISTRATION type) {
        if (!registrations.containsKey(type)) {
            ListenerRegistry<LISTENER, STATE> listenerRegistry = new ListenerRegistry<>(logTag, listener);
            registrations.put(type, listenerRegistry);
        }
    }

    private boolean checkRegistered(REGISTRATION type) {
        if (!registrations.containsKey(type)) {
            Logger.debug(logTag, "No such listener for Registration: " + type.toString());
            return false;
        } else {
            return true;
        }
    }

    public void addListener(REGISTRATION registration, LISTENER newListener, STATE[] states) {
        ensureRegistration(registration);
        ListenerRegistry<LISTENER, STATE> listenerRegistry = registrations.get(registration);
        if (listenerRegistry != null) {
            listenerRegistry.registerAll(newListener, states);
        }
    }

    /**
     * An unknown key is only logged, and no registry is created for it.
     */
    public void removeListener(REGISTRATION type, LISTENER listenerToRemove, STATE[] states) {
        if (checkRegistered(type)) {
            ListenerRegistry<LISTENER, STATE> listenerRegistry = registrations.get(type);
            if (listenerRegistry != null) {
                listenerRegistry.unregisterAll(listenerToRemove, states);
            }
        }
    }

    /**
     * Returns a fresh set. A listener registered for both states appears once, and an unknown key
     * gives an empty set.
     */
    Set<LISTENER> getListenersForTransition(REGISTRATION registration, STATE from, STATE to) {
        Set<LISTENER> listeners = new HashSet<>();
        if (registrations.containsKey(registration)) {
            ListenerRegistry<LISTENER, STATE> listenerRegistry = registrations.get(registration);
            if (listenerRegistry != null) {
                listeners.addAll(listenerRegistry.getListeners(from));
                listeners.addAll(listenerRegistry.getListeners(to));
            }
        }

        return listeners;
    }
}
