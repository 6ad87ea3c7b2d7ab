/*
 * Downloads location-of-interest remote triggers from the operations API, at most once per
 * day-long interval, and replaces the stored home and work LOI triggers with the downloaded set.
 * refreshTriggers gates the request on the inherited expiry check. On a successful download,
 * handleRemoteTriggers stamps the update time, removes the old triggers of both types and saves
 * the new ones. A new trigger takes the area status and transition state of an old trigger with
 * the same custom id and type when their areas compare equal. The nested listener and worker
 * supply the class and request used to post a trigger transition for a trigger id.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

class TriggerRemoteLOIAdapter extends TriggerRemoteBaseAdapter {

    private static final String MODULE_TAG = "TRIGGER-REMOTE-LOI-ADAPTER";

    /**
     * One day, 86,400,000 ms, returned as the interval by getIntervalMillis and added to
     * lastUpdateMillis to log the expiry date.
     */
    private static final long REQUEST_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

    TriggerRemoteLOIAdapter(WeldaTorService service) {
        super(service);
        Logger.info(MODULE_TAG, "Created new instance of " + TriggerRemoteLOIAdapter.class.getSimpleName());
    }

    /**
     * Tells the shared listener logic which Worker class to use for LOI transitions.
     */
    static class RemoteLOITriggerListener extends BaseRemoteTriggerListener {
        @Override
        Class<? extends Worker> getWorkerClass() {
            return RemoteLOITriggerUploadWorker.class;
        }
    }

    public static class RemoteLOITriggerUploadWorker extends TriggerRemoteBaseAdapter.UploadWorker {

        public RemoteLOITriggerUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        /**
         * Posts the transition model for the given trigger id under the client's workspace id; the
         * base worker decides what to do with the returned response.
         */
        @Override
        ApiClient.ApiResponse<Void> getResponse(String triggerId, ApiClient.TransitionToUploadModel remoteTriggerModel, ApiClient apiClient) {
            return apiClient.execute(((ApiClient.IOperationsApi) apiClient.getApi(ApiClient.ApiType.OPERATIONS))
                    .postRemoteLOITriggerTransition(apiClient.workspaceId, triggerId, remoteTriggerModel));
        }

        @Override
        String getTag() {
            // Yields "TRIGGER-REMOTE-LOI-ADAPTER-UPLOAD", which keeps the worker's log lines apart
            // from the adapter's.
            return MODULE_TAG.concat("-UPLOAD");
        }
    }

    @Override
    long getIntervalMillis() {
        return REQUEST_INTERVAL_MILLIS;
    }

    @Override
    String getStorageKey() {
        // The key carries its own version suffix, so a different key would not see a time stored
        // under this one.
        return "com.weldator.remote.triggers.loi.last_update.millis.v1";
    }

    void refreshTriggers(TriggerObject.Position position) {
        Logger.info(MODULE_TAG, "Checking last remote triggers request..");
        if (isExpired()) {
            Logger.info(MODULE_TAG, "Last remote triggers request is expired");
            Logger.info(MODULE_TAG, "Requesting remote triggers...");
            ApiClient client = service.core.apiClient;
            ApiClient.ApiResponse<ApiClient.RemoteLOITriggersModel> response = client.execute(((ApiClient.IOperationsApi) client.getApi(ApiClient.ApiType.OPERATIONS))
                    .getRemoteLOITriggers(client.workspaceId));
            // Only SUCCESS with a non-null body reaches handleRemoteTriggers. Every other status,
            // and a null body, is only logged, and lastUpdateMillis is left unchanged.
            switch (response.status.statusCode) {
                case SUCCESS:
                    if (response.body != null) {
                        Logger.info(MODULE_TAG, "Remote triggers downloaded correctly");
                        handleRemoteTriggers(response, position);
                    } else {
                        Logger.error(MODULE_TAG, "Received a null resource during remote triggers download");
                    }
                    break;
                default:
                    Logger.error(MODULE_TAG, "Error occurred during remote triggers download, error: " + response.status.statusCode.name());
                    break;
            }
        } else {
            // For example, a last update at 1,000,000 ms gives an expiry at 87,400,000 ms.
            Date expiringDate = new Date(lastUpdateMillis.get() + REQUEST_INTERVAL_MILLIS);
            Logger.info(MODULE_TAG, "Last remote triggers request is NOT expired, it expires on " + SimpleDateFormat.getDateTimeInstance().format(expiringDate));
        }
    }

    private void handleRemoteTriggers(ApiClient.ApiResponse<ApiClient.RemoteLOITriggersModel> response, TriggerObject.Position position) {
        // The timestamp is set before any processing, so it advances even when the body has no
        // items.
        lastUpdateMillis.set(System.currentTimeMillis());
        // Old triggers of both LOI types are copied into a list before removal, so they can still
        // be matched by custom id after they leave the store.
        List<TriggerObject> oldTriggers = new ArrayList<>();
        oldTriggers.addAll(service.core.triggerStore.getTriggers(TriggerObject.Type.REMOTE_LOI_WORK));
        oldTriggers.addAll(service.core.triggerStore.getTriggers(TriggerObject.Type.REMOTE_LOI_HOME));
        if (oldTriggers.isEmpty()) {
            Logger.info(MODULE_TAG, "Old triggers not presents");
        } else {
            Logger.info(MODULE_TAG, "Removing old triggers");
            for (TriggerObject oldTrigger : oldTriggers) service.core.triggerStore.removeTrigger(oldTrigger.getId());
        }
        // When items is null, the old triggers are already removed and nothing replaces them.
        if (response.body != null && response.body.items != null) {
            Logger.info(MODULE_TAG, "Received " + response.body.items.size() + " remote " + (response.body.items.size() == 1 ? "trigger" : "triggers"));
            LOILocationOfInterest home = service.core.loiManager.getLocationOfInterest(LOITimeFrame.Type.HOME);
            LOILocationOfInterest work = service.core.loiManager.getLocationOfInterest(LOITimeFrame.Type.WORK);
            for (TriggerObject newTrigger : response.body.toTriggerObjects(home, work)) {
                // Only the first area of each new trigger is checked and carried over.
                TriggerObject.Area area = newTrigger.getAreas().iterator().next();
                if (area == null) {
                    Logger.info(MODULE_TAG, "Trigger skipped because area is null, trigger: " + newTrigger.toString());
                } else {
                    TriggerObject sameIdOldTrigger = null;
                    for (TriggerObject oldTrigger : oldTriggers) {
                        // A match needs both the same custom id and the same type, so a home
                        // trigger and a work trigger that share an id never restore each other's
                        // state.
                        if (newTrigger.getCustomId().equals(oldTrigger.getCustomId()) && newTrigger.getType() == oldTrigger.getType()) {
                            Logger.info(MODULE_TAG, "Found an old set trigger with thew same custom id and type: " + oldTrigger.toString());
                            sameIdOldTrigger = oldTrigger;
                            break;
                        }
                    }
                    if (sameIdOldTrigger != null) {
                        // An unchanged area keeps the status and transition state of the trigger it replaces
                        TriggerObject.Area oldArea = sameIdOldTrigger.getAreas().iterator().next();
                        // The status is restored only when the areas compare as equal. Otherwise
                        // it is computed from the current position, as for a new trigger.
                        if (oldArea != null && TriggerObject.Area.compareAreas(area, oldArea)) {
                            area.setStatus(oldArea.getStatus());
                            area.setLastStatusChange(oldArea.getLastStatusChange());
                            Logger.info(MODULE_TAG, "Restored area from old set trigger with the same custom id: " + area.toString());
                            for (TriggerObject.Transition oldTransition : oldArea.getTransitions()) {
                                for (TriggerObject.Transition newTransition : area.getTransitions()) {
                                    // Transitions pair up on type plus requested dwell time. If
                                    // several old transitions match one new transition, the last
                                    // one in iteration order wins.
                                    if (oldTransition.getType() == newTransition.getType() && oldTransition.getRequestedDwellTime() == newTransition.getRequestedDwellTime()) {
                                        newTransition.setTriggered(oldTransition.isTriggered());
                                        newTransition.setLastTriggeredDate(oldTransition.getLastTriggeredDate());
                                        Logger.info(MODULE_TAG, "Restored transition state from old set trigger with the same custom id: " + newTransition.toString());
                                    }
                                }
                            }
                        } else {
                            newTrigger.updateAreasStatus(position);
                        }
                    } else {
                        // Triggers with no earlier counterpart get their status computed from the
                        // current position.
                        newTrigger.updateAreasStatus(position);
                    }
                    // Restored, recomputed and fresh triggers all get saved here; only triggers
                    // whose first area is null are skipped.
                    service.core.triggerStore.saveTrigger(newTrigger);
                }
            }
        }
    }
}
