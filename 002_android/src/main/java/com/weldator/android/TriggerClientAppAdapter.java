package com.weldator.android;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Maintains at most one trigger per LOI type, centred on the primary location of interest of that
 * type.
 */
class TriggerClientAppAdapter {

    private final WeldaTorService service;

    TriggerClientAppAdapter(WeldaTorService service) {
        this.service = service;

        Logger.debug("TRIGGER-CLIENT-APP-ADAPTER", "Created new instance of TriggerClientAppAdapter");
    }

    /**
     * No callback is made if the trigger or the listener is null. The callback runs on the main
     * thread, and its third argument is always null.
     */
    private void notifyTriggerSet(final WeldaTor.TriggerSetListener listener, final TriggerObject trigger) {
        // check method parameters
        if (trigger == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        // post callback method
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(() -> listener.onSet(service.getContext(), trigger.getId(), null));
    }

    private void addTrigger(String name, TriggerObject.Type type, TriggerObject.Area area, WeldaTor.TriggerSetListener listener, String className) {
        // Both the enter and the exit transition are added, each with 0L.
        area.addTransitions(
                new TriggerObject.Transition(TriggerObject.Transition.Type.ENTER, 0L),
                new TriggerObject.Transition(TriggerObject.Transition.Type.EXIT, 0L));

        TriggerObject trigger = new TriggerObject.TriggerSimple(name, type, className, area);

        // initialize status with last known position
        Position lastKnownPosition = service.getLastKnownPosition();
        // Seeds the area status from the last known position. Without one, the status is left as
        // created.
        if (lastKnownPosition != null) {
            trigger.updateAreasStatus(
                    new TriggerObject.Position(
                            lastKnownPosition.lat,
                            lastKnownPosition.lng,
                            lastKnownPosition.confirmedAt));
        }

        // add trigger to SDK
        service.mainModule.triggerManager.addTrigger(trigger);

        notifyTriggerSet(listener, trigger);
    }

    private void removeTriggers(TriggerObject.Type type) {
        // remove all triggers of the given type
        List<TriggerObject> triggers = service.mainModule.triggerManager.getTriggersByType(type);
        for (TriggerObject trigger : triggers) {
            // remove trigger from SDK
            service.mainModule.triggerManager.removeTrigger(trigger.getId());
        }
    }

    boolean hasTriggers(TriggerObject.Type type) {
        List<TriggerObject> triggers = service.mainModule.triggerManager.getTriggersByType(type);
        return !triggers.isEmpty();
    }

    /**
     * Only LOI_HOME and LOI_WORK are handled. Any other type returns without removing or adding
     * triggers. If no LOI or no primary exists, the area has no centre.
     */
    void registerTrigger(TriggerObject.Type type, WeldaTor.TriggerSetListener listener, String className) {
        LOITimeFrame.Type loiType = null;
        switch (type) {
            case LOI_HOME:
                loiType = LOITimeFrame.Type.HOME;
                break;
            case LOI_WORK:
                loiType = LOITimeFrame.Type.WORK;
                break;
            default:
                return;
        }

        // create area for trigger by the identified LOI
        TriggerObject.Area area = new TriggerObject.Area(null);
        LOILocationOfInterest loi = service.mainModule.loiManager.getIdentifiedLOI(loiType);
        if (loi != null) {
            LOILocationOfInterest.LOILocationOfInterestObject primaryLoi = loi.getPrimary();
            if (primaryLoi != null) {
                area.setCenter(new WeldaTor.GeoPoint(primaryLoi.getLat(), primaryLoi.getLng()));
            }
        }

        // remove all trigger of the same type
        removeTriggers(type);

        // add the new trigger with its callback class
        addTrigger(loiType.name(), type, area, listener, className);
    }

    void clearTriggers(TriggerObject.Type type) {
        removeTriggers(type);
    }
}
