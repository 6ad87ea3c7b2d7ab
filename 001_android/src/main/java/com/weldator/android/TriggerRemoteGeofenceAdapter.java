/*
 * Downloads remote geofence triggers around a position and installs them in the trigger manager.
 * requestRemoteGeofences fetches again when the last download is more than a day old or the
 * position has left the area fetched last time. The fetch uses the stored radius, and only a
 * successful response with a body is passed on to handleResponse. handleResponse saves the new
 * radius, time and position, removes every existing remote-geofence trigger and adds the
 * downloaded ones. Area and transition state carry over from an old trigger with the same custom
 * id and type when the areas compare equal.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

class TriggerRemoteGeofenceAdapter extends TriggerRemoteBaseAdapter {
    /**
     * One day, which is 86,400,000 ms. It is returned as the expiry interval and also used to log
     * when the data expires.
     */
    private final static long expiryMillis = TimeUnit.DAYS.toMillis(1);
    /**
     * Defaults to 10000 until a response overwrites it. It is sent with every request and sets the
     * out-of-area threshold.
     */
    private final PersistentStorage.PersistentValue<Long> radiusMeters = new PersistentStorage.PersistentValue<>(new TypeToken<Long>() {}, "com.weldator.remote.geofences.radius.v1", 10000L);
    /**
     * Holds the position of the last successful download. It is null before the first one, which
     * makes isOutOfArea return true.
     */
    private final PersistentStorage.PersistentObject<TriggerObject.Position> lastUpdatePosition = new PersistentStorage.PersistentObject<>(new TypeToken<TriggerObject.Position>() {}, "com.weldator.remote.triggers.last_update_position.v1");

    TriggerRemoteGeofenceAdapter(WeldaTorService service) {
        super(service);
        Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Created new instance of " + TriggerRemoteGeofenceAdapter.class.getSimpleName());
    }

    // Out of area once the position has moved beyond 75% of the last downloaded radius
    private boolean isOutOfArea(TriggerObject.Position position) {
        TriggerObject.Position lastPosition = lastUpdatePosition.getValue();
        // With radius 10000 the threshold is 7500, so a position 8000 away is out of area and one
        // 7000 away is not. A null position or no stored position also counts as out.
        return position == null || lastPosition == null || position.distanceTo(lastPosition) > radiusMeters.getValue() * 0.75;
    }

    private void handleResponse(ApiClient.ApiResponse<ApiClient.RemoteGeoFencesModel> response, TriggerObject.Position position) {
        // The caller passes only responses with a non-null body. Saving the time and position here
        // makes later expiry and area checks measure from this download.
        radiusMeters.setValue(response.body.radius);
        lastUpdateMillis.setValue(System.currentTimeMillis());
        lastUpdatePosition.setValue(position);

        // This list is read before removal and kept, so the matching loop below can still read the
        // old states after those triggers have left the manager.
        ArrayList<TriggerObject> triggers = service.mainModuleController.triggerManager.getTriggers(TriggerObject.Type.REMOTE_GEOFENCE);
        if (!triggers.isEmpty()) {
            Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Removing old triggers");
            for (TriggerObject oldTrigger : triggers) {
                service.mainModuleController.triggerManager.removeTrigger(oldTrigger.getId());
            }
        } else {
            Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Old triggers not presents");
        }

        if (response.body != null && response.body.items != null) {
            Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Received " + response.body.items.size() + " remote " + ((response.body.items.size() == 1) ? "trigger" : "triggers"));
            for (TriggerObject trigger : response.body.toTriggerObjects()) {
                // Only the first area of each downloaded trigger is examined.
                TriggerObject.Area area = trigger.getAreas().iterator().next();

                if (area == null) {
                    Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Skipped trigger because area is null, trigger: " + trigger.toString());
                    continue;
                }

                TriggerObject triggerWithSameCustomIdAndType = null;
                // An old trigger matches on custom id and type, and the first match wins.
                for (TriggerObject oldTrigger : triggers) {
                    if (trigger.getCustomId().equals(oldTrigger.getCustomId()) && trigger.getType() == oldTrigger.getType()) {
                        Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Found an old set trigger with thew same custom id and type: " + oldTrigger.toString());
                        triggerWithSameCustomIdAndType = oldTrigger;
                        break;
                    }
                }
                if (triggerWithSameCustomIdAndType != null) {
                    TriggerObject.Area oldArea = triggerWithSameCustomIdAndType.getAreas().iterator().next();

                    // When the areas compare equal, copying status and last change keeps the
                    // area's state continuous across the reload instead of recomputing it from the
                    // position.
                    if (oldArea != null && TriggerObject.Area.compareAreas(area, oldArea)) {
                        area.setStatus(oldArea.getStatus());
                        area.setLastStatusChange(oldArea.getLastStatusChange());
                        Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Restored area from old set trigger with the same custom id: " + area.toString());

                        for (TriggerObject.Transition oldTransition : oldArea.getTransitions()) {
                            for (TriggerObject.Transition transition : area.getTransitions()) {
                                // Transitions pair up by type and requested dwell time, and every
                                // matching pair copies the triggered flag and last triggered date.
                                if (oldTransition.getType() == transition.getType() && oldTransition.getRequestedDwellTime() == transition.getRequestedDwellTime()) {
                                    transition.setTriggered(oldTransition.isTriggered());
                                    transition.setLastTriggeredDate(oldTransition.getLastTriggeredDate());
                                    Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Restored transition state from old set trigger with the same custom id: " + transition.toString());
                                }
                            }
                        }
                    } else {
                        // With no matching old trigger, or with areas that differ, the status is
                        // computed fresh from the current position.
                        trigger.updateAreasStatus(position);
                    }
                } else {
                    trigger.updateAreasStatus(position);
                }

                // Every downloaded trigger with a non-null first area is added, whether or not its
                // state was restored.
                service.mainModuleController.triggerManager.addTrigger(trigger);
            }
        }
    }

    @Override
    String getStorageKey() {
        // The base constructor reads this key to load the persisted last-update time.
        return "com.weldator.remote.triggers.last_update.millis.v1";
    }

    @Override
    long getIntervalMillis() {
        return expiryMillis;
    }

    void requestRemoteGeofences(TriggerObject.Position position) {
        if (position == null) {
            Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Position is null, remote geofences are NOT requested");
            return;
        }

        // Both checks are evaluated once, and the logs and the fetch decision below use the same
        // values.
        boolean expired = isExpired();
        boolean outOfArea = isOutOfArea(position);

        Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Checking last remote triggers request..");
        if (expired) {
            Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Last remote triggers request is expired");
        } else {
            // Expiry is the stored time plus one day, formatted with the default date-time format.
            Date expirationDate = new Date(lastUpdateMillis.getValue() + expiryMillis);
            Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Last remote triggers request is NOT expired, it expires on " + SimpleDateFormat.getDateTimeInstance().format(expirationDate));
        }

        String logSuffix = outOfArea ? "Current position is out of area. " : "Current position is NOT out of area. ";
        TriggerObject.Position lastAreaPosition = lastUpdatePosition.getValue();
        if (lastAreaPosition != null) {
            logSuffix += "Area: {lat: " + lastAreaPosition.lat + ", lng: " + lastAreaPosition.lng + ", radius: " + radiusMeters.getValue() + "}, Position: {lat: " + position.lat + ", lng: " + position.lng + "}";
        }
        Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", logSuffix);

        // For example, data downloaded three hours ago still triggers a fetch if the device has
        // moved 8000 from the stored position with radius 10000.
        if (expired || outOfArea) {
            Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Requesting remote triggers..");
            ApiClient apiClient = service.mainModuleController.apiClient;
            // The radius sent is the one from the previous response, or 10000 before any response
            // has arrived.
            ApiClient.ApiResponse<ApiClient.RemoteGeoFencesModel> remoteResponse = apiClient.performRequest(
                    ((ApiClient.IOperationsApi)apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS)).getRemoteGeofences(
                            apiClient.moduleId,
                            position.lat,
                            position.lng,
                            radiusMeters.getValue()
                    ));
            // A failed status or a null body returns before any stored state changes, so the next
            // call checks against the old time and position again.
            if (remoteResponse.status.statusCode != ApiClient.ApiResponse.StatusInfo.StatusType.SUCCESS) {
                Logger.error("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Error occurred during remote geofences request, error: " + remoteResponse.status.statusCode.name());
                return;
            } else if (remoteResponse.body != null) {
                Logger.info("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Remote triggers downloaded correctly");
            } else {
                Logger.error("TRIGGER-REMOTE-GEOFENCES-ADAPTER", "Received a null resource during remote triggers download");
                return;
            }
            handleResponse(remoteResponse, position);
        }
    }

    /**
     * Queues RemoteTriggerUploadWorker for each enter or exit transition the base listener
     * accepts.
     */
    static class RemoteTriggerListener extends BaseRemoteTriggerListener {
        @Override
        Class<? extends Worker> getWorkerClass() {
            return RemoteTriggerUploadWorker.class;
        }
    }
    public static class RemoteTriggerUploadWorker extends UploadWorker {
        public RemoteTriggerUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @Override
        String getTag() {
            // Suffixing the adapter tag keeps upload logs apart from download logs.
            return "TRIGGER-REMOTE-GEOFENCES-ADAPTER" + "-UPLOAD";
        }

        @Override
        ApiClient.ApiResponse<Void> getResponse(
                String triggerId, ApiClient.TransitionToUploadModel remoteTriggerModel, ApiClient apiClient) {
            // Posts the transition for this trigger id under the client's module id to the
            // geofence transition endpoint of the operations API.
            ApiClient.ApiResponse<Void> response = apiClient.performRequest(
                    ((ApiClient.IOperationsApi)apiClient.getApi(ApiClient.ApiEndpoint.OPERATIONS)).postRemoteGeofenceTransition(
                            apiClient.moduleId,
                            triggerId,
                            remoteTriggerModel
                    ));
            return response;
        }
    }
}
