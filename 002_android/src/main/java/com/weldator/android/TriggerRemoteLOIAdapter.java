/*
 * Keeps the remote home and work location-of-interest triggers in the trigger manager in step with
 * the server, and defines the worker that posts a trigger transition. updateTriggers checks
 * whether the last request has expired, downloads the remote set and hands a successful body to
 * processRemoteTriggers. That method matches each remote trigger to a stored one by custom id and
 * type. It carries area and transition state over when the area is unchanged, replaces the stored
 * trigger, and finally removes stored triggers missing from the remote set. A replaced trigger is
 * persisted as waiting to be deleted between its removal and the new trigger's addition, and is
 * restored at the start of the next run if that step never finished.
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
import java.util.concurrent.TimeUnit;

class TriggerRemoteLOIAdapter extends TriggerRemoteBaseAdapter {

    /**
     * One day, 86,400,000 ms; updateTriggers also adds it to the last update time to log the next
     * expiry.
     */
    private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Persists a single TriggerObject under its own key; set overwrites and clear empties it, so
     * at most one replaced trigger is pending at any time.
     */
    private final PersistentObjectsHandler.PersistentAbstractObjectHandler<TriggerObject> waitingToBeDeletedHandler =
            new PersistentObjectsHandler.PersistentAbstractObjectHandler<TriggerObject>(
                    TriggerObject.class, new TypeToken<TriggerObject>() {},
                    "com.weldator.remote.triggers.loi.trigger_on_waiting_to_be_deleted.v1");

    TriggerRemoteLOIAdapter(WeldaTorService service) {
        super(service);
        Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Created new instance of " + TriggerRemoteLOIAdapter.class.getSimpleName());
    }

    /**
     * Callers must pass a response whose status is SUCCESS; this method does not check it.
     */
    private void processRemoteTriggers(ApiClient.ApiResponse<ApiClient.RemoteLOITriggersModel> triggersResponse,
                                       TriggerObject.Position lastKnownPosition) {
        // Returning here leaves lastUpdateMillis unchanged, as the failure branches in
        // updateTriggers do.
        if(triggersResponse.body == null || triggersResponse.body.items == null) return;

        Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Received " + triggersResponse.body.items.size() + " remote " +
                (triggersResponse.body.items.size() == 1 ? "trigger" : "triggers"));

        ArrayList<TriggerObject> storedTriggers = new ArrayList<>();
        storedTriggers.addAll(service.mainModule.triggerManager.getTriggersByType(TriggerObject.Type.REMOTE_LOI_WORK));
        storedTriggers.addAll(service.mainModule.triggerManager.getTriggersByType(TriggerObject.Type.REMOTE_LOI_HOME));

        Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Found " + storedTriggers.size() + " stored " +
                (storedTriggers.size() == 1 ? "trigger" : "triggers"));

        /* the trigger left waiting to be deleted is restored to the trigger set, */
        /* unless a stored trigger with the same custom id is already present */
        TriggerObject waitingToBeDeletedTriggerObject = waitingToBeDeletedHandler.get();
        // A do-while(false) block, so each break skips the remaining restore steps.
        do {
            if (waitingToBeDeletedTriggerObject == null) break;
            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Restoring the trigger on waiting to be deleted: " + waitingToBeDeletedTriggerObject);

            // This match compares custom ids only, ignoring type; a hit drops the persisted copy
            // instead of adding a duplicate.
            for(TriggerObject t : storedTriggers) {
                if (t.getCustomId().equals(waitingToBeDeletedTriggerObject.getCustomId())) {
                    Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Trigger on waiting to be deleted NOT restored because" +
                            " already present with the same custom id: " + t);
                    waitingToBeDeletedHandler.clear();
                    waitingToBeDeletedTriggerObject = null;
                    break;
                }
            }

            if (waitingToBeDeletedTriggerObject == null) break;
            // Re-adding covers a run that removed the old trigger but ended before adding its
            // replacement.
            service.mainModule.triggerManager.addTrigger(waitingToBeDeletedTriggerObject);
            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Restored the trigger on waiting to be deleted" + waitingToBeDeletedTriggerObject);
            waitingToBeDeletedHandler.clear();
            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Removed the trigger on waiting to be deleted!");
            waitingToBeDeletedTriggerObject = null;
        }while(false);

        /* the storedTriggers array could be the same as before or could be updated with the previous trigger */
        storedTriggers.clear();
        storedTriggers.addAll(service.mainModule.triggerManager.getTriggersByType(TriggerObject.Type.REMOTE_LOI_WORK));
        storedTriggers.addAll(service.mainModule.triggerManager.getTriggersByType(TriggerObject.Type.REMOTE_LOI_HOME));

        LOILocationOfInterest homeLOIRemoteLOI = service.mainModule.loiManager.getIdentifiedLOI(LOITimeFrame.Type.HOME);
        LOILocationOfInterest workLOIRemoteLOI = service.mainModule.loiManager.getIdentifiedLOI(LOITimeFrame.Type.WORK);

        for(TriggerObject triggerFromRemoteSource : triggersResponse.body.toTriggerObjects(homeLOIRemoteLOI, workLOIRemoteLOI)) {

            // Only the first area is used; when it is null the trigger is neither added nor
            // matched, so a stored trigger with the same id falls to the final removal sweep.
            TriggerObject.Area areaFromRemoteSource = triggerFromRemoteSource.getAreas().iterator().next();
            if(areaFromRemoteSource == null) {
                Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Trigger skipped because area is null, trigger: " + triggerFromRemoteSource);
                continue;
            }

            TriggerObject equivalentPreviousTrigger = null;
            for(TriggerObject storedTrigger : storedTriggers) {

                // two triggers are the same if the custom id with the same trigger type (work or home)
                if(triggerFromRemoteSource.getCustomId().equals(storedTrigger.getCustomId()) &&
                        triggerFromRemoteSource.getType() == storedTrigger.getType()) {
                    Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Found an old set trigger with thew same custom id and type: " + storedTrigger);
                    equivalentPreviousTrigger = storedTrigger;
                    break;
                }
            }

            if(equivalentPreviousTrigger != null) {
                // Taking the match out of the list keeps it out of the final sweep and stops a
                // second remote trigger from matching it.
                storedTriggers.remove(equivalentPreviousTrigger);
                TriggerObject.Area areaFromLocalStorage = equivalentPreviousTrigger.getAreas().iterator().next();
                // Status is carried over only when compareAreas reports the area unchanged; a
                // moved area gets its status from the last known position, like a new trigger.
                if(areaFromLocalStorage != null && TriggerObject.Area.compareAreas(areaFromRemoteSource, areaFromLocalStorage)) {
                    // restore area status from previous set, if the customId is the same AND the area is unchanged
                    areaFromRemoteSource.setStatus(areaFromLocalStorage.getStatus());
                    areaFromRemoteSource.setLastStatusChange(areaFromLocalStorage.getLastStatusChange());
                    Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Restored area from old set trigger with the same custom id: " + areaFromRemoteSource);

                    // restore transition status, if the customId is the same AND the area is unchanged
                    for(TriggerObject.Transition localStorageTransition : areaFromLocalStorage.getTransitions()) {
                        for(TriggerObject.Transition remoteSourceTransition : areaFromRemoteSource.getTransitions()) {
                            // transitions match when both the type and the requested dwell time are equal
                            if(localStorageTransition.getType() == remoteSourceTransition.getType() &&
                                    localStorageTransition.getRequestedDwellTime() == remoteSourceTransition.getRequestedDwellTime()) {
                                remoteSourceTransition.setTriggered(localStorageTransition.isTriggered());
                                remoteSourceTransition.setLastTriggeredDate(localStorageTransition.getLastTriggeredDate());
                                Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Restored transition state from old set trigger " +
                                        "with the same custom id: " + remoteSourceTransition);
                            }
                        }
                    }
                }
                else {
                    // Also reached when the stored trigger's first area is null.
                    triggerFromRemoteSource.updateAreasStatus(lastKnownPosition);
                }

                // Persisted before removal, so if the run stops before the addTrigger below, the
                // next run restores the old trigger.
                waitingToBeDeletedHandler.set(equivalentPreviousTrigger);
                Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Set the trigger on waiting to be deleted: " + equivalentPreviousTrigger);

                service.mainModule.triggerManager.removeTrigger(equivalentPreviousTrigger.getId());
                Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Removed from triggers set the trigger: " + equivalentPreviousTrigger);
            }
            else {
                triggerFromRemoteSource.updateAreasStatus(lastKnownPosition);
            }

            service.mainModule.triggerManager.addTrigger(triggerFromRemoteSource);
            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Added to trigger set the trigger: " + triggerFromRemoteSource);
            // Cleared only once the replacement is added; for an unmatched trigger this clears an
            // already empty slot.
            waitingToBeDeletedHandler.clear();
            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Removed the trigger on waiting to be deleted!");
        }

        /*
         * Stored triggers that have no counterpart in the remote set are removed from the trigger set.
         * */
        for(TriggerObject trigger : storedTriggers) {
            service.mainModule.triggerManager.removeTrigger(trigger.getId());
            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Removed from triggers set the trigger: " + trigger);
        }

        // Written only after a full pass, so a failed download, a null body or a body without
        // items leaves the timestamp as it was.
        lastUpdateMillis.set(System.currentTimeMillis());
    }

    @Override
    String getStorageKey() {
        // Versioned key for the stored last update time; changing it leaves earlier values under
        // the old key.
        return "com.weldator.remote.triggers.loi.last_update.millis.v1";
    }

    @Override
    long getExpirationInterval() {
        return REFRESH_INTERVAL_MILLIS;
    }

    void updateTriggers(TriggerObject.Position lastKnownPosition) {
        Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Checking last remote triggers request..");
        if(isRequestExpired()) {

            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Last remote triggers request is expired");
            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Requesting remote triggers...");

            ApiClient client = service.mainModule.apiClient;
            ApiClient.ApiResponse<ApiClient.RemoteLOITriggersModel> triggersResponse = client.performRequest(
                    ((ApiClient.IOperationsApi) client.getApi(ApiClient.ApiEndpoint.OPERATIONS))
                    .getRemoteLOITriggers(client.moduleId));

            if(triggersResponse.status.statusCode != ApiClient.ApiResponse.StatusInfo.StatusType.SUCCESS) {
                Logger.error("TRIGGER-REMOTE-LOI-ADAPTER",
                        "Error occurred during remote triggers download, error: " + triggersResponse.status.statusCode.name());

            }
            else if(triggersResponse.body != null) {
                Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Remote triggers downloaded correctly");
                processRemoteTriggers(triggersResponse, lastKnownPosition);

            }else {
                Logger.error("TRIGGER-REMOTE-LOI-ADAPTER", "Received a null resource during remote triggers download");

            }
        }
        else {
            // Next expiry is the last update plus one day, e.g. lastUpdateMillis 1,000,000 gives
            // 87,400,000 ms since the epoch; the date is only logged.
            final Date nextUpdateDate = new Date(REFRESH_INTERVAL_MILLIS + lastUpdateMillis.get());
            Logger.debug("TRIGGER-REMOTE-LOI-ADAPTER", "Last remote triggers request is NOT expired, it expires on " +
                    DateFormat.getDateTimeInstance().format(nextUpdateDate));
        }
    }

    /**
     * Public and static with a (Context, WorkerParameters) constructor, the form WorkManager's
     * default factory needs to create the worker by reflection.
     */
    public static class RemoteLOITriggerUploadWorker extends UploadWorker {

        public RemoteLOITriggerUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @Override
        String getTag() {
            return "TRIGGER-REMOTE-LOI-ADAPTER" + "-UPLOAD";
        }

        @Override
        ApiClient.ApiResponse<Void> getResponse(String triggerId, ApiClient.TransitionToUploadModel remoteTriggerModel, ApiClient client) {
            return client.performRequest(((ApiClient.IOperationsApi) client.getApi(ApiClient.ApiEndpoint.OPERATIONS))
                    .postRemoteLOITriggerTransition(client.moduleId, triggerId, remoteTriggerModel));
        }
    }

    /**
     * Supplies the upload worker class through the getWorkerClass hook of
     * BaseRemoteTriggerListener.
     */
    static class RemoteLOITriggerListener extends BaseRemoteTriggerListener {
        @Override
        Class<? extends Worker> getWorkerClass() {
            return RemoteLOITriggerUploadWorker.class;
        }

    }
}
