/*
 * Reports remote trigger transitions to the server through WorkManager, and keeps a persisted
 * last-update time for deciding when remote data is stale. A listener turns an enter or exit
 * transition into a one-time work request queued under the trigger id. The upload worker later
 * rebuilds the payload from that request's input data and sends it through a call each subclass
 * supplies. Worker results split temporary problems, which are retried, from permanent ones, which
 * end the work. CircularArea and Center write themselves out as JSON text in toString.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.reflect.TypeToken;

abstract class TriggerRemoteBaseAdapter {
    abstract String getStorageKey();
    abstract long getIntervalMillis();
    final PersistentStorage.PersistentValue<Long> lastUpdateMillis;
    final WeldaTorService service;

    TriggerRemoteBaseAdapter(WeldaTorService service) {
        this.service = service;
        // getStorageKey is called from this constructor, so a subclass must return a constant that
        // does not depend on its own fields, which are not yet set here. The default of 0 makes
        // the first expiry check true for any realistic interval.
        lastUpdateMillis = new PersistentStorage.PersistentValue<>(new TypeToken<Long>() {}, getStorageKey(), 0L);
    }

    boolean isExpired() {
        // The comparison is strict: with an interval of 86,400,000 and a last update at 1,000, the
        // value expires only once the current time passes 86,401,000.
        return System.currentTimeMillis() - lastUpdateMillis.getValue() > getIntervalMillis();
    }

    /**
     * Subclasses supply a log tag and the actual request. WorkManager's default factory builds
     * workers by class, so subclasses need the public (Context, WorkerParameters) constructor.
     */
    public static abstract class UploadWorker extends Worker {
        /**
         * BaseRemoteTriggerListener writes the input data under these same keys, so both sides
         * must change together.
         */
        private static final String INPUT_DATA_TRIGGER_ID = "TRIGGER_ID";
        private static final String INPUT_DATA_TYPE = "TYPE";
        private static final String INPUT_DATA_DWELL_TIME = "DWELL_TIME";
        private static final String INPUT_DATA_LAST_TRIGGERED_DATE = "LAST_TRIGGERED_DATE";

        abstract String getTag();
        abstract ApiClient.ApiResponse<Void> getResponse(
                String triggerId, ApiClient.TransitionToUploadModel params, ApiClient apiClient);

        public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            // Storage and log settings are initialized from the application context before the
            // service and logger are used below.
            StorageHelper.init(getApplicationContext());
            PackageInfoUtils.loadLogSettings(getApplicationContext());
            WeldaTorService service = WeldaTorService.getInstance(getApplicationContext());
            // A service, module or client that is not ready returns retry, so WorkManager runs the
            // work again later and the transition is not dropped.
            if (!service.isRunning()) {
                Logger.info(getTag(),"Error, WeldaTor service not running");
                return Result.retry();
            }
            MainModuleController mainModuleController = service.mainModuleController;
            
            if (mainModuleController == null) {
                Logger.error(getTag(),"Error, main module null");
                return Result.retry();
            }

            ApiClient apiClient = mainModuleController.apiClient;
            if (apiClient == null) {
                Logger.error(getTag(),"Error, api client is null");
                return Result.retry();
            }

            String triggerId = getInputData().getString(INPUT_DATA_TRIGGER_ID);
            // Missing input cannot become valid on a later attempt, so these cases return success
            // to end the work instead of retrying forever.
            if (triggerId == null) {
                Logger.error(getTag(),"Error, trigger id is null");
                return Result.success();
            }

            String type = getInputData().getString(INPUT_DATA_TYPE);
            if (type == null) {
                Logger.error(getTag(),"Error, type id is null");
                return Result.success();
            }

            String lastTriggeredDate = getInputData().getString(INPUT_DATA_LAST_TRIGGERED_DATE);
            if (lastTriggeredDate == null) {
                Logger.error(getTag(),"Error, last triggered date id is null");
                return Result.success();
            }

            // Dwell time falls back to 0 when absent, while a missing string field ends the work.
            long dwellTime = getInputData().getLong(INPUT_DATA_DWELL_TIME, 0);

            ApiClient.TransitionToUploadModel remoteTriggerModel = new ApiClient.TransitionToUploadModel(
                    lastTriggeredDate,
                    new ApiClient.TransitionToUploadModel.TransitionModel(type, dwellTime)
            );

            Logger.info(getTag(), "Uploading transition " + remoteTriggerModel.toString() + " for trigger with id " + triggerId);
            ApiClient.ApiResponse<Void> response = getResponse(triggerId, remoteTriggerModel, apiClient);
            // A client error is final, like success, because resending the same payload would fail
            // the same way. Any other status returns retry.
            switch (response.status.statusCode) {
                case SUCCESS:
                    Logger.info(getTag(),"Upload successful");
                    return Result.success();

                case CLIENT_ERROR:
                    Logger.error(getTag(),"Client error during upload: " + response.errorBody);
                    return Result.success();

                default:
                    Logger.error(getTag(),"Error during upload: " + response.errorBody);
                    return Result.retry();
            }
        }
    }

    /**
     * Only the INSIDE and OUTSIDE directions map to "enter" and "exit". A null trigger, id,
     * transition or direction, or any other direction, returns without queuing work.
     */
    abstract static class BaseRemoteTriggerListener implements WeldaTor.TriggerListener {
        abstract Class<? extends Worker> getWorkerClass();

        @Override
        public void onTriggered(@NonNull Context context, WeldaTor.Trigger trigger) {
            if (trigger == null) {
                return;
            }
            if (trigger.getId() == null) {
                return;
            }
            if (trigger.getTransition() == null) {
                return;
            }
            if (trigger.getTransition().getDirection() == null) {
                return;
            }
            String type = null;
            if (trigger.getTransition().getDirection().equals(WeldaTor.Trigger.TriggerDirection.INSIDE)) {
                type = "enter";
            }
            if (trigger.getTransition().getDirection().equals(WeldaTor.Trigger.TriggerDirection.OUTSIDE)) {
                type = "exit";
            }
            if (type == null) {
                return;
            }


            // The upload is held until a connected network is available.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(getWorkerClass())
                    .setConstraints(constraints)
                    .setInputData(
                            new Data.Builder()
                                    .putString(UploadWorker.INPUT_DATA_TRIGGER_ID, trigger.getId())
                                    .putString(UploadWorker.INPUT_DATA_TYPE, type)
                                    .putLong(UploadWorker.INPUT_DATA_DWELL_TIME, trigger.getTransition().getDwellTime())
                                    .putString(UploadWorker.INPUT_DATA_LAST_TRIGGERED_DATE, trigger.getTransition().getLastTriggeredDate())
                                    .build()
                    )
                    .build();

           // Unique work named by the trigger id, with APPEND, chains the transitions of one
           // trigger so they upload in order, each after the previous one finishes. Under APPEND,
           // if an earlier work item in the chain fails or is cancelled, the ones appended after
           // it end the same way.
           WorkManager.getInstance(context.getApplicationContext())
                   .enqueueUniqueWork(trigger.getId(), ExistingWorkPolicy.APPEND, request);
        }
    }

    /**
     * The JSON is built by concatenation: radius is written through Double's string form, and
     * center is written through its own toString.
     */
    static class CircularArea implements ISerializable {
        final Center center;
        final Double radius;

        CircularArea(Center center, Double radius) {
            this.center = center;
            this.radius = radius;
        }


        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "\"center\":" + center.toString() +
                    ",\"radius\":" + radius +
                    '}';
        }
    }

    /**
     * Coordinates are written with Double's string form, so 45 is written as 45.0 and a null value
     * as null.
     */
    static class Center implements ISerializable {
        final Double lat;
        final Double lng;

        Center(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @NonNull
        @Override
        public String toString() {
            return "{" +
                    "\"lat\":" + lat +
                    ",\"lng\":" + lng +
                    '}';
        }
    }
}
