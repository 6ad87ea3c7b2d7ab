package com.weldator.android;

/**
 * Listeners told when a registry gets its first registration and when an event loses its last one.
 */
interface ICallbackRegistrationHandler {

    interface IFirstLastRegistrationListener<E> {

        void onFirstRegistration();

        void onFirstRegistration(E event);

        void onLastRegistration(E event);
    }
}
