/*
 * Keeps the local REMOTE_GEOFENCE triggers in step with a server list, and uploads their
 * transitions. requestRemoteGeofences fetches a new list when the last fetch is over a day old, or
 * when the position has moved more than three quarters of the stored radius from where the last
 * fetch was made. handleRemoteGeofences then matches downloaded triggers to stored ones by custom
 * id and type. Each match is replaced by its new copy, which keeps the old area and transition
 * state when the areas are equal. Unmatched new triggers are added and unmatched stored ones
 * removed. While a trigger is being replaced, a single persisted slot holds the old copy, so it
 * can be restored if the swap was interrupted. Radius, position and time are saved only after a
 * complete reconciliation.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

class TriggerRemoteGeofenceAdapter extends TriggerRemoteBaseAdapter {

    /**
     * This listener schedules RemoteTriggerUploadWorker jobs for the transitions of remote
     * geofence triggers.
     */
    static class RemoteTriggerListener extends TriggerRemoteBaseAdapter.BaseRemoteTriggerListener {

        @Override
        Class<? extends Worker> getWorkerClass() {
            return RemoteTriggerUploadWorker.class;
        }

    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long oneDayMillis = TimeUnit.DAYS.toMillis(1);

    /**
     * The radius is sent with each request and also sets the movement threshold. It starts at
     * 10000 and is then replaced by the radius returned by the server.
     */
    private final PersistentObjectsHandler.DefaultPersistentObjectHandler<Long>
        radiusStore = new PersistentObjectsHandler.DefaultPersistentObjectHandler<>(
                new TypeToken<Long>() {},
            "com.weldator.remote.triggers.radius.v1",
            10000L
    );

    /**
     * This stays null until the first successful fetch, which makes isMovedBeyondThreshold return
     * true.
     */
    private final PersistentObjectsHandler.PersistentObjectHandler<TriggerObject.Position>
        lastPositionStore = new PersistentObjectsHandler.PersistentObjectHandler<>(
                new TypeToken<TriggerObject.Position>() {},
            "com.weldator.remote.triggers.last_update_position.v1"
    );

    /**
     * The slot holds at most one trigger: the stored copy that is being swapped for its new
     * version.
     */
    private final PersistentObjectsHandler.PersistentAbstractObjectHandler<TriggerObject>
        waitingToBeDeletedStore = new PersistentObjectsHandler.PersistentAbstractObjectHandler<>(
                TriggerObject.class,
            new TypeToken<TriggerObject>() {},
            "com.weldator.remote.triggers.trigger_on_waiting_to_be_deleted.v1"
    );

    TriggerRemoteGeofenceAdapter(WeldaTorService service) {
        super(service);
        Logger.debug(
                "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                "Created new instance of " + TriggerRemoteGeofenceAdapter.class.getSimpleName()
        );
    }

    /**
     * The result is true when either position is missing. For example, with a radius of 10000 the
     * threshold is 7500, so a distance of 8000 returns true and a distance of 5000 returns false.
     */
    private boolean isMovedBeyondThreshold(TriggerObject.Position position) {
        final TriggerObject.Position lastUpdatePosition = lastPositionStore.get();
        return position == null ||
                lastUpdatePosition == null ||
                position.distanceTo(lastUpdatePosition) > radiusStore.get() * 0.75;
    }

    private void handleRemoteGeofences(
            ApiClient.ApiResponse<ApiClient.RemoteGeoFencesModel> response,
            TriggerObject.Position currentPosition
    ) {
        // If there is no item list, nothing changes, including the stored timestamp and position.
        // The next call therefore still sees the old state and can fetch again.
        if (response.body == null || response.body.items == null) return;
        Logger.debug(
                "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                "Received " +
                        response.body.items.size() +
                        " remote " +
                        ((response.body.items.size() == 1) ?
                                "trigger" : "triggers"
                        )
        );
        final ArrayList<TriggerObject> storedTriggers =
                new ArrayList<>(
                        service.mainModule.triggerManager
                                .getTriggersByType(TriggerObject.Type.REMOTE_GEOFENCE)
                );
        Logger.debug(
                "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                "Found " +
                        storedTriggers.size() +
                        " stored " +
                        ((storedTriggers.size() == 1) ?
                                "trigger" : "triggers"
                        )
        );
        // Restore trigger on waiting to be deleted
        TriggerObject triggerOnWaitingToBeDeleted =
                waitingToBeDeletedStore.get();
        // A non-empty slot means the last run stopped after removing a trigger but before clearing
        // the slot. The old trigger is restored only if no trigger with its custom id is stored,
        // and this happens before matching so the restored trigger can take part in it.
        if (triggerOnWaitingToBeDeleted != null) {
            Logger.debug(
                    "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                    "Restoring the trigger on waiting to be deleted: " +
                            triggerOnWaitingToBeDeleted
            );
            // 1. Don't restore it if a trigger with the same custom id is already stored
            for (TriggerObject t : storedTriggers) {
                // The custom ids are compared with equals. The first stored trigger with the same
                // id wins, and the slot is emptied.
                if (t.getCustomId().equals(triggerOnWaitingToBeDeleted.getCustomId())) {
                    Logger.debug(
                            "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                            "Trigger on waiting to be deleted NOT restored because " +
                                    "already present with the same custom id: " + t
                    );
                    triggerOnWaitingToBeDeleted = null;
                    waitingToBeDeletedStore.clear();
                    break;
                }
            }
            // 2. Restore the old trigger
            if (triggerOnWaitingToBeDeleted != null) {
                service.mainModule.triggerManager.addTrigger(triggerOnWaitingToBeDeleted);
                Logger.debug(
                        "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                        "Restored the trigger on waiting to be deleted" +
                                triggerOnWaitingToBeDeleted
                );
                // 3. Remove the old trigger on waiting to be deleted
                waitingToBeDeletedStore.clear();
                Logger.debug(
                        "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                        "Removed the trigger on waiting to be deleted!"
                );
            }
        }
        // Stored triggers, reloaded; those not matched by a remote trigger are removed at the end
        final ArrayList<TriggerObject> storedTriggersToBeDeleted =
                new ArrayList<>(
                        service.mainModule.triggerManager
                                .getTriggersByType(TriggerObject.Type.REMOTE_GEOFENCE)
                );
        // The downloaded triggers are converted before reconciliation. Each one is added below,
        // whether or not it matched a stored trigger.
        final List<TriggerObject> currentTriggers =
                response.body.toTriggerObjects();
        for (TriggerObject t : currentTriggers) {
            // Only the first area of each trigger is used, both here and for the matched stored
            // trigger.
            final TriggerObject.Area currentArea =
                    t.getAreas().iterator().next();
            if (currentArea == null) {
                Logger.debug(
                        "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                        "Skipped trigger because area is null, trigger: " + t
                );
                continue;
            }
            // Find the stored trigger with the same custom id and type
            TriggerObject setTrigger = null;
            // This is a linear search, and the first stored trigger with an equal custom id and
            // the same type is taken as the match.
            for (TriggerObject a : storedTriggersToBeDeleted) {
                // get trigger with the same custom id and type
                if (t.getCustomId().equals(a.getCustomId()) &&
                        t.getType() == a.getType()) {
                    Logger.debug(
                            "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                            "Found an old set trigger with thew same custom id and type: " +
                                    a
                    );
                    setTrigger = a;
                    break;
                }
            }
            // just found a trigger
            if (setTrigger != null) {
                // Taking the match out of this list keeps it out of the final removal loop. It is
                // removed by id separately below.
                storedTriggersToBeDeleted.remove(setTrigger);
                // get its area
                final TriggerObject.Area setArea =
                        setTrigger.getAreas().iterator().next();
                if (setArea != null) {
                    // When the areas are equal, the new trigger inherits the old inside or outside
                    // status and the time of its last change, instead of having them recomputed.
                    if (TriggerObject.Area.compareAreas(currentArea, setArea)) {
                        // restore the status and the last status change of the area, since the
                        // areas match
                        currentArea.setStatus(setArea.getStatus());
                        currentArea.setLastStatusChange(setArea.getLastStatusChange());
                        Logger.debug(
                                "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                                "Restored area from old set trigger with the same custom id: " +
                                        currentArea
                        );
                        // Every pair of old and new transitions with the same type and requested
                        // dwell time is checked. Each such pair copies the triggered flag and the
                        // last triggered date onto the new transition.
                        for (TriggerObject.Transition aT : setArea.getTransitions()) {
                            for (TriggerObject.Transition cT : currentArea.getTransitions()) {
                                // clone triggered transitions only if match
                                if (aT.getType() == cT.getType() &&
                                        aT.getRequestedDwellTime() ==
                                                cT.getRequestedDwellTime()) {
                                    cT.setTriggered(aT.isTriggered());
                                    cT.setLastTriggeredDate(aT.getLastTriggeredDate());
                                    Logger.debug(
                                            "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                                            "Restored transition state from old set trigger " +
                                                    "with the same custom id: " +
                                                    cT
                                    );
                                }
                            }
                        }
                    }
                    else {
                        // If the areas differ, or the old trigger has no area, the new area's
                        // status is worked out from the current position instead.
                        t.updateAreasStatus(currentPosition);
                    }
                }
                else {
                    t.updateAreasStatus(currentPosition);
                }
                // 1. Set the trigger on waiting to be deleted
                waitingToBeDeletedStore.set(setTrigger);
                // The old trigger is saved in the slot before it is removed. If the process stops
                // before the slot is cleared, the next reconciliation can restore it.
                Logger.debug(
                        "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                        "Set the trigger on waiting to be deleted: " +
                                setTrigger
                );
                // 2. Remove the old trigger
                service.mainModule.triggerManager.removeTrigger(setTrigger.getId());
                Logger.debug(
                        "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                        "Removed from triggers set the trigger: " +
                                setTrigger
                );
            }
            else {
                // A trigger with no stored match gets its initial area status from the current
                // position.
                t.updateAreasStatus(currentPosition);
            }
            // 3. Add the new trigger
            service.mainModule.triggerManager.addTrigger(t);
            Logger.debug(
                    "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                    "Added to trigger set the trigger: " +
                            t
            );
            // 4. Remove the trigger on waiting to be deleted
            waitingToBeDeletedStore.clear();
            Logger.debug(
                    "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                    "Removed the trigger on waiting to be deleted!"
            );
        }
        // Finally remove all the triggers that do not appear in the new remote list
        for (TriggerObject t : storedTriggersToBeDeleted) {
            // Anything left in the list had no downloaded counterpart, so it is removed by id.
            service.mainModule.triggerManager.removeTrigger(t.getId());
            Logger.debug(
                    "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                    "Removed from triggers set the trigger: " +
                            t
            );
        }
        // Finally, update store attributes
        radiusStore.set(response.body.radius);
        // These values are written only after the whole list has been processed. The saved
        // position becomes the centre for the next movement check.
        lastPositionStore.set(currentPosition);
        lastUpdateMillis.set(System.currentTimeMillis());
    }

    @Override
    String getStorageKey() {
        // The base class's lastUpdateMillis handler stores its value under this key.
        return "com.weldator.remote.triggers.last_update.millis.v1";
    }

    @Override
    long getExpirationInterval() {
        // A full day must pass after the last successful reconciliation before the time limit
        // alone causes a new fetch.
        return oneDayMillis;
    }

    void requestRemoteGeofences(TriggerObject.Position currentPosition) {
        // Without a position there is nothing to measure or send, so no request is made.
        if (currentPosition == null) {
            Logger.debug(
                    "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                    "Position is null, remote geofences are NOT requested"
            );
            return;
        }
        // Check the expiration of the last request
        final boolean isRequestExpired = isRequestExpired();
        // Check the current position against the threshold
        final boolean movedBeyondThreshold = isMovedBeyondThreshold(currentPosition);
        Logger.debug(
                "TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Checking last remote triggers request.."
        );
        if (isRequestExpired) {
            Logger.debug(
                    "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                    "Last remote triggers request is expired"
            );
        }
        else {
            // The expiry shown in the log is the last update plus one day, the same interval that
            // getExpirationInterval returns.
            final Date expirationDate = new Date(lastUpdateMillis.get() + oneDayMillis);
            Logger.debug(
                    "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                    "Last remote triggers request is NOT expired, " +
                            "it expires on " +
                            java.text.DateFormat.getDateTimeInstance().format(expirationDate)
            );
        }
        // This string is built only for the debug log and does not affect whether a request is
        // made.
        String informativeString =
                movedBeyondThreshold ?
                    "Current position is out of area. " :
                    "Current position is NOT out of area. ";
        final TriggerObject.Position lastUpdatePosition = lastPositionStore.get();
        if (lastUpdatePosition != null)
            informativeString = informativeString.concat(
                    "Area: " +
                            "{" +
                                "lat: " + lastUpdatePosition.lat + ", " +
                                "lng: " + lastUpdatePosition.lng + ", " +
                                "radius: " + radiusStore.get() +
                            "}, " +
                    "Position: " +
                            "{" +
                                "lat: " + currentPosition.lat + ", " +
                                "lng: " + currentPosition.lng +
                            "}"
            );
        Logger.debug(
                "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                informativeString
        );
        // Either condition alone triggers a fetch. For example, an update two hours old with 8000
        // moved against a 10000 radius fetches, while 5000 moved does not.
        if (isRequestExpired || movedBeyondThreshold) {
            Logger.debug("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Requesting remote triggers..");
            final ApiClient apiClient = service.mainModule.apiClient;
            final ApiClient.ApiResponse<ApiClient.RemoteGeoFencesModel> response =
                    apiClient.performRequest(
                            ((ApiClient.IOperationsApi) apiClient
                                    .getApi(ApiClient.ApiEndpoint.OPERATIONS))
                                    .getRemoteGeofences(
                                            apiClient.moduleId,
                                            currentPosition.lat,
                                            currentPosition.lng,
                                            radiusStore.get()
                                    )
                    );
            // Only a successful response with a body leads to reconciliation. Error statuses are
            // only logged, and the stores are left unchanged, so a later call that meets the same
            // conditions requests again.
            switch (response.status.statusCode) {
                case SUCCESS:
                    if (response.body != null) {
                        Logger.debug(
                                "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                                "Remote triggers downloaded correctly"
                        );
                        handleRemoteGeofences(response, currentPosition);
                    }
                    else {
                        Logger.error(
                                "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                                "Received a null resource during remote triggers download"
                        );
                    }
                    break;
                case CLIENT_ERROR:
                case SERVER_ERROR:
                case NULL_RESPONSE:
                default:
                    Logger.error(
                            "TRIGGER-REMOTE-GEOFENCES-ADAPTER",
                            "Error occurred during remote geofences request, " +
                                    "error: " + response.status.statusCode.name()
                    );
                    break;
            }
        }
    }

    public static class RemoteTriggerUploadWorker extends UploadWorker {

        @Override
        String getTag() {
            // This tag marks the log lines written by upload jobs for remote geofence transitions.
            return "TRIGGER-REMOTE-GEOFENCES-ADAPTER" + "-UPLOAD";
        }

        public RemoteTriggerUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        ApiClient.ApiResponse<Void> getResponse(
                String remoteTriggerId,
                ApiClient.TransitionToUploadModel remoteTriggerModel,
                ApiClient apiClient
        ) {
            // The transition is posted to the operations API with the module id and the remote
            // trigger id. The base worker turns the returned status into success or retry.
            return apiClient.performRequest(
                    ((ApiClient.IOperationsApi) apiClient
                            .getApi(ApiClient.ApiEndpoint.OPERATIONS))
                            .postRemoteGeofenceTransition(
                                    apiClient.moduleId,
                                    remoteTriggerId,
                                    remoteTriggerModel
                            )
            );
        }

    }

}
