/*
 * Checks whether a listener class can be created reflectively with no arguments, and loads or
 * instantiates callback classes by name. validateCallbackClass rejects anonymous classes, local
 * classes, non-static member classes, interfaces and classes without a public zero-argument
 * constructor. It reports the first reason found. instantiate and loadClass log their failures and
 * return null instead of throwing.
 */
package com.weldator.android;

import android.util.Log;

import java.lang.reflect.Modifier;

/**
 * Tool to validate a class provided to register a listener.
 * Admissible classes are top level classes or static nested classes.
 * The instantiating class must have a public zero-arguments constructor
 */
final class CallbackValidator {

    private final String serviceName;
    private final String callbackLogTag;
    /**
     * Each constant carries a readable message for the failure it names.
     */
    enum ValidationResult {
        SUCCESS("Correct callback class"),
        ANONYMOUS("Anonymous class"),
        LOCAL("Local class"),
        NON_STATIC_MEMBER("Member class"),
        INTERFACE("Interface"),
        NO_DEFAULT_CONSTRUCTOR("No zero-argument public constructor");

        private final String errorMessage;

        ValidationResult (
                String errorMessage
        ) {
            this.errorMessage = errorMessage;
        }

        String getErrorMessage() {
            return this.errorMessage;
        }

    }

    /**
     * The log tag is derived from the service name, so each service logs under its own tag.
     */
    CallbackValidator(String serviceName) {
        this.serviceName = serviceName;
        this.callbackLogTag = serviceName + "-CALLBACK_CLASS";
    }

    /**
     * validate a class provided to register a listener.
     *
     * @param listenerClass listener class provided as callback
     * @return the result of the test
     */
    static ValidationResult validateCallbackClass(Class<?> listenerClass) {
        if (listenerClass.isAnonymousClass()) {
            return ValidationResult.ANONYMOUS;
        }
        if (listenerClass.isLocalClass()) {
            return ValidationResult.LOCAL;
        }
        // Non-static member classes need an enclosing instance, so they cannot be built with a
        // zero-argument call.
        if (listenerClass.isMemberClass() && !Modifier.isStatic(listenerClass.getModifiers())) {
            return ValidationResult.NON_STATIC_MEMBER;
        }
        if (listenerClass.isInterface()) {
            return ValidationResult.INTERFACE;
        }
        try {
            // getConstructor() finds only public constructors, so a private or package-private
            // no-argument constructor also yields NO_DEFAULT_CONSTRUCTOR.
            listenerClass.getConstructor();
        } catch (NoSuchMethodException ex) {
            return ValidationResult.NO_DEFAULT_CONSTRUCTOR;
        }
        return ValidationResult.SUCCESS;
    }

    <T> T instantiate(Class<T> listenerClass) {
        try {
            // Checked reflection failures become null after logging. Exceptions thrown by the
            // constructor itself are not caught here and reach the caller.
            return listenerClass.newInstance();
        } catch (InstantiationException ex) {
            Logger.error(callbackLogTag, ex.getMessage());
            Log.e("WeldaTor",
                    "Error while instantiating class for  " + serviceName + ".\n" +
                            "The class provided during the registration has no " +
                            "public zero-arguments constructor");
            return null;
        } catch (IllegalAccessException ex) {
            Logger.error(callbackLogTag, ex.getMessage());
            Log.e("WeldaTor",
                    "Error while instantiating class for" + serviceName + ".\n" +
                            "The class provided during the registration is not accessible by WeldaTor SDK." +
                            " A public class must be provided");
            return null;
        }
    }


    <T> Class<? extends T> loadClass(String className, Class<T> baseListenerClass) {
        Class<? extends T> listenerClass = null;
        try {
            // forName fails when the name is unknown, and asSubclass fails when the class does not
            // extend baseListenerClass. Both cases return null.
            listenerClass = Class.forName(className).asSubclass(baseListenerClass);
        } catch (ClassNotFoundException e) {
            Logger.error(callbackLogTag, "Class " + className + " not found. It shouldn't happen");
        } catch (ClassCastException e) {
            Logger.error(callbackLogTag, "Class " + className + " cannot be cast as subclass of " + baseListenerClass.getName() + ". It shouldn't happen");
        }
        return listenerClass;
    }



    <T> T instantiateClass(String className, Class<T> baseListenerClass) {
        // A null from loadClass returns early, so instantiate never receives a null class.
        Class<? extends T> callbackClass = loadClass(className, baseListenerClass);
        if (callbackClass == null) {
            return null;
        }
        return instantiate(callbackClass);
    }


}
