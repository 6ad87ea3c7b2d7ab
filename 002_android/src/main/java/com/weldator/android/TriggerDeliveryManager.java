/*
 * For each triggered object, it instantiates the object's callback class as a TriggerListener,
 * builds the trigger's published view and posts onTriggered to the main thread with the service
 * context. An object whose listener cannot be instantiated is logged and skipped, and the
 * remaining objects are still delivered.
 */
package com.weldator.android;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;

class TriggerDeliveryManager {
    private final WeldaTorService service;

    TriggerDeliveryManager(WeldaTorService service) {
        this.service = service;
        Logger.debug("TRIGGER-DELIVERY", "Created new instance of TriggerDeliveryManager");
    }

    void deliverTriggers(Set<TriggerObject> triggeredObjects) {
        for (TriggerObject trigger : triggeredObjects) {
            // A fresh validator is made per trigger, and a null return means the callback class
            // could not be instantiated as a TriggerListener.
            final WeldaTor.TriggerListener callbackInstance = new CallbackValidator("TRIGGERS").<WeldaTor.TriggerListener>instantiateClass(trigger.getCallbackClass(), WeldaTor.TriggerListener.class);

            if (callbackInstance == null) {
                Logger.error("TRIGGER-DELIVERY", "Unable to instantiate listener class for: "
                        + trigger.getCallbackClass());
                continue;
            }
            Logger.debug("TRIGGER-DELIVERY", "Created instance of callback class " + callbackInstance.getClass().getName());

            // The published view is built on the calling thread before posting, not when the
            // callback runs.
            final WeldaTor.Trigger publishedTrigger = trigger.extractAnalyticsView();

            Logger.debug("TRIGGER-DELIVERY", "Delivering trigger " + publishedTrigger.toString());

            // Delivery is asynchronous: this method returns before any listener runs, and the
            // posts follow the set's iteration order.
            new Handler(Looper.getMainLooper())
                    .post(() -> callbackInstance.onTriggered(service.getContext(), publishedTrigger));
        }
    }
}
