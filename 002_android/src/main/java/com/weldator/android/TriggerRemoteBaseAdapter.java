/*
 * Keeps a persisted timestamp of the last remote update, and decides whether a new request is due
 * by comparing its age with an interval. Subclasses supply the storage key and the interval. A
 * nested listener turns an enter or exit trigger event into a one-time WorkManager job that needs
 * a network connection. A nested worker reads that job's input back, builds a transition model,
 * lets a subclass send it, and maps the response to finishing or retrying. Two small value classes
 * print themselves as JSON-style strings.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.reflect.TypeToken;

abstract class TriggerRemoteBaseAdapter {

    abstract String getStorageKey();

    abstract long getExpirationInterval();

    final WeldaTorService service;

    /**
     * This initializer runs during base construction, before any subclass field is set, so
     * getStorageKey must not depend on subclass instance state. The default of 0 makes the first
     * isRequestExpired call return true.
     */
    final PersistentObjectsHandler.DefaultPersistentObjectHandler<Long> lastUpdateMillis =
            new PersistentObjectsHandler.DefaultPersistentObjectHandler<>(
                    new TypeToken<Long>() {},
                    getStorageKey(),
                    0L
            );

    TriggerRemoteBaseAdapter(WeldaTorService service) {
        this.service = service;
    }

    /**
     * The comparison is strict. With a one-day interval, an update exactly one day old is not
     * expired, and one a millisecond older is.
     */
    boolean isRequestExpired() {
        return System.currentTimeMillis() - lastUpdateMillis.get() >
                getExpirationInterval();
    }

    abstract static class BaseRemoteTriggerListener implements WeldaTor.TriggerListener {

        abstract Class<? extends Worker> getWorkerClass();

        @Override
        public void onTriggered(@NonNull Context context, WeldaTor.Trigger trigger) {
            // Incomplete triggers are dropped silently, with no job scheduled.
            if (trigger == null) return;
            if (trigger.getId() == null) return;
            if (trigger.getEvent() == null) return;
            if (trigger.getEvent().getDirection() == null) return;
            // INSIDE maps to "enter" and OUTSIDE maps to "exit". Any other direction leaves type
            // null, and the method returns without scheduling.
            final String type;
            if (trigger.getEvent().getDirection().equals(WeldaTor.Trigger.TriggerDirection.INSIDE)) {
                type = "enter";
            }
            else if (trigger.getEvent().getDirection().equals(WeldaTor.Trigger.TriggerDirection.OUTSIDE)) {
                type = "exit";
            }
            else {
                type = null;
            }
            if (type == null) return;
            // The job waits until a network connection exists before it runs.
            final Constraints constraints =
                    new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();
            // These input keys must match the ones read in UploadWorker.doWork. The constants are
            // private there, but the outer class can still reach them.
            final OneTimeWorkRequest request =
                    new OneTimeWorkRequest.Builder(getWorkerClass())
                            .setConstraints(constraints)
                            .setInputData(
                                    new Data.Builder()
                                    .putString(UploadWorker.INPUT_DATA_TRIGGER_ID, trigger.getId())
                                    .putString(UploadWorker.INPUT_DATA_TYPE, type)
                                    .putLong(UploadWorker.INPUT_DATA_DWELL_TIME, trigger.getEvent().getDwellTime())
                                    .putString(UploadWorker.INPUT_DATA_LAST_TRIGGERED_DATE, trigger.getEvent().getLastTriggeredDate())
                                    .build()
                            )
                            .build();
            // The unique work name is the trigger id. With APPEND, each new transition for a
            // trigger is queued after that trigger's pending work instead of replacing it.
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork(
                            trigger.getId(),
                            ExistingWorkPolicy.APPEND,
                            request
                    );
        }

    }

    public abstract static class UploadWorker extends Worker {

        /**
         * The listener writes job input under these keys and doWork reads it back under the same
         * keys.
         */
        private static final String INPUT_DATA_TRIGGER_ID = "TRIGGER_ID";
        private static final String INPUT_DATA_TYPE = "TYPE";
        private static final String INPUT_DATA_DWELL_TIME = "DWELL_TIME";
        private static final String INPUT_DATA_LAST_TRIGGERED_DATE = "LAST_TRIGGERED_DATE";

        abstract String getTag();

        public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        /**
         * Subclasses implement this to send the actual request. doWork only reads the status code
         * and the error body of the result.
         */
        abstract ApiClient.ApiResponse<Void> getResponse(
                String remoteTriggerId,
                ApiClient.TransitionToUploadModel remoteTriggerModel,
                ApiClient apiClient
        );


        @NonNull
        public ListenableWorker.Result doWork() {
            // This sets up the preference store and log flags from the application context before
            // the service is looked up and used.
            PreferenceStore.setContext(this.getApplicationContext());
            PermissionUtils.loadLogFlags(this.getApplicationContext());
            final WeldaTorService service =
                    WeldaTorService.getInstance(this.getApplicationContext());
            // A service that is not ready is treated as temporary, so the job returns retry and
            // WorkManager runs it again later.
            if (!service.isRunning()) {
                Logger.debug(getTag(), "Error, WeldaTor service not running");
                return ListenableWorker.Result.retry();
            }
            final MainModule mainModule = service.mainModule;
            if (mainModule == null) {
                Logger.error(getTag(), "Error, main module null");
                return ListenableWorker.Result.retry();
            }
            final ApiClient apiClient = mainModule.apiClient;
            if (apiClient == null) {
                Logger.error(getTag(), "Error, api client is null");
                return ListenableWorker.Result.retry();
            }
            final String remoteTriggerId =
                    this.getInputData().getString(INPUT_DATA_TRIGGER_ID);
            // Missing input cannot fix itself on a later run, so the job returns success to stop
            // retrying it.
            if (remoteTriggerId == null) {
                Logger.error(getTag(), "Error, trigger id is null");
                return ListenableWorker.Result.success();
            }
            final String type =
                    this.getInputData().getString(INPUT_DATA_TYPE);
            if (type == null) {
                Logger.error(getTag(), "Error, type id is null");
                return ListenableWorker.Result.success();
            }
            final String lastTriggeredDate =
                    this.getInputData().getString(INPUT_DATA_LAST_TRIGGERED_DATE);
            if (lastTriggeredDate == null) {
                Logger.error(getTag(), "Error, last triggered date id is null");
                return ListenableWorker.Result.success();
            }
            // A missing dwell time defaults to 0. The other three inputs are required.
            final long dwellTime = this.getInputData().getLong(INPUT_DATA_DWELL_TIME, 0);
            final ApiClient.TransitionToUploadModel remoteTriggerModel =
                    new ApiClient.TransitionToUploadModel(
                            lastTriggeredDate,
                            new ApiClient.TransitionToUploadModel.TransitionModel(type, dwellTime)
                    );
            Logger.debug(getTag(), "Uploading transition " + remoteTriggerModel.toString() + " for trigger with id " + remoteTriggerId);
            final ApiClient.ApiResponse<Void> response =
                    getResponse(remoteTriggerId, remoteTriggerModel, apiClient);
            // Success and client errors both end the job. A client error is logged but not
            // retried. Every other status asks WorkManager to retry.
            switch (response.status.statusCode) {
                case SUCCESS:
                    Logger.debug(getTag(), "Upload successful");
                    return ListenableWorker.Result.success();
                case CLIENT_ERROR:
                    Logger.error(getTag(), "Client error during upload: " + response.errorBody);
                    return ListenableWorker.Result.success();
                default:
                    Logger.error(getTag(), "Error during upload: " + response.errorBody);
                    return ListenableWorker.Result.retry();
            }
        }

    }

    static class Center implements ISerializable {

        final Double lat;
        final Double lng;

        Center(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        @NonNull
        public String toString() {
            // Plain concatenation is used, so a null coordinate is printed as the word null, for
            // example {"lat":null,"lng":9.1}.
            return "{\"lat\":" + lat + ",\"lng\":" + lng + "}";
        }


    }

    static class CircularArea implements ISerializable {

        final Center center;
        final Double radius;

        CircularArea(Center center, Double radius) {
            this.center = center;
            this.radius = radius;
        }

        @Override
        @NonNull
        public String toString() {
            // The center's toString is called directly, so center must be non-null here.
            return "{\"center\":" + center.toString() + ",\"radius\":" + radius + "}";
        }



    }

}
