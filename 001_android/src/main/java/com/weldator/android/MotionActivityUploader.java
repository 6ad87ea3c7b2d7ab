/*
 * Uploads fused motion-activity changes so that each one goes out only after a position pushed
 * later than its detection, holding newer ones until such a position arrives.
 * ActivityChangeListener filters incoming activities (drops STILL and repeats of the last accepted
 * type) and either pushes them at once or parks them in waitingQueue. PositionUpdateListener
 * releases a parked activity when a later position is pushed, and marks lastAccepted finished once
 * a position is confirmed after it. Pushing persists lastAccepted, sends the activity through a
 * persisted block-upload queue and may show a notification. start() begins the upload and
 * registers both listeners; stop() only unregisters the listeners.
 */
package com.weldator.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import retrofit2.Call;

class MotionActivityUploader {
    /**
     * Queue manager that batches accepted activities and posts them as one block; built from
     * pushStore with a timer keyed by its own message key.
     */
    final UploadQueueManager<GUDetectedActivity, ApiClient.MotionActivityModel, ApiClient.MotionActivityModel, ApiClient.Block<ApiClient.MotionActivityModel>> pushQueue;
    /**
     * Most recently pushed activity, persisted in PreferenceStore so duplicate filtering survives
     * a restart; null until the first push or when nothing was stored.
     */
    private GUDetectedActivity lastAccepted;
    private final WeldaTorService service;
    /**
     * Persisted holding area for an activity detected at or after the latest position's elapsed
     * time.
     */
    private final Queue<GUDetectedActivity> waitingQueue;
    private final PositionUpdateListener positionListener;
    private final ActivityChangeListener activityListener;
    private final ActivityNotifier notifier = new ActivityNotifier();


    MotionActivityUploader(WeldaTorService service) {
        this.service = service;
        this.loadLastAccepted();

        // The push store keeps activities ordered by detection: enqueueing moves the isLast flag
        // to the new element and removes queued ones detected after it. Example: queue holds
        // activities at 100 and 200, a new one at 150 arrives, so 200 is removed and 100 stays.
        final Queue<GUDetectedActivity> pushStore = new Queue<GUDetectedActivity>("MOTION_ACTIVITY_UPLOADER-PUSH",
                "com.weldator.motion_activity.push_queue.v1") {
            @Override
            protected boolean preEnqueueing(GUDetectedActivity element) {
                Logger.info("MOTION_ACTIVITY-UPLOAD", "enqueueing for push");
                if (!this.isEmpty())
                    getLast().setIsLast(false);
                element.setIsLast(true);

                // drop queued activities detected after the new one
                final Iterator<GUDetectedActivity> it = getQueue().iterator();
                while (it.hasNext()) {
                    final GUDetectedActivity item = it.next();
                    if (element.detectionRealTime < item.detectionRealTime) {
                        try {
                            Logger.info("MOTION_ACTIVITY-UPLOAD", "removing element because the current one \"begins\" before. element: " + new Gson().toJson(item));
                        } catch (Exception ignored) {
                        }

                        it.remove();
                    }
                }
                return true;
            }

            @Override
            protected TypeToken<LinkedList<GUDetectedActivity>> TypeTokenCreation() {
                return new TypeToken<LinkedList<GUDetectedActivity>>() {
                };
            }
        };
        // Uses BLOCK mode, so elements are sent together through PostOperations.buildBlockCall as one
        // Block.
        this.pushQueue = new UploadQueueManager<GUDetectedActivity, ApiClient.MotionActivityModel, ApiClient.MotionActivityModel, ApiClient.Block<ApiClient.MotionActivityModel>>(
                "MOTION_ACTIVITY_UPLOADER-PUSH",
                service.getContext(),
                service.getLooper(),
                service.startupManager,
                pushStore,
                new TimerScheduler(service),
                MessageKeys.ELAPSED_TIMER_PUSH_MOTION_ACTIVITY_QUEUE,
                ResourceUploader.UploadMethod.BLOCK,
                new PostOperations(),
                new ActivityConverter()

        );

        // Needs no ordering rules of its own, because the activity listener clears it before each
        // enqueue.
        this.waitingQueue = new Queue<GUDetectedActivity>("MOTION_ACTIVITY_UPLOADER-WAITING_CONFIRMATION",
                "com.weldator.motion_activity.waiting_queue.v1") {
            @Override
            protected boolean preEnqueueing(GUDetectedActivity element) {
                return true;
            }

            @Override
            protected TypeToken<LinkedList<GUDetectedActivity>> TypeTokenCreation() {
                return new TypeToken<LinkedList<GUDetectedActivity>>() {
                };
            }
        };

        // Both listeners hold a back-reference to this uploader and reach its private state
        // directly.
        this.positionListener = new PositionUpdateListener(this);
        this.activityListener = new ActivityChangeListener(this);
    }

    private void registerPositionListener() {
        this.service.mainModule.positionUpload.addListener(this.positionListener);
    }

    private void registerActivityListener() {
        // Subscribes to every InternalMotionActivity value from the FUSED source; filtering by
        // type happens in the listener.
        this.service.mainModule.motionActivity.activityDispatcher.addListener(ManagerMotionActivity.ActivitySource.FUSED, this.activityListener, ManagerMotionActivity.InternalMotionActivity.values());
    }

    /**
     * lastAccepted is updated and stored before the enqueue, so a repeat of the same type arriving
     * afterwards is already discarded as a duplicate.
     */
    private void pushActivity(GUDetectedActivity activity) {
        this.setLastAccepted(activity);
        // In UploadQueueManager clear() starts the push.
        this.pushQueue.enqueue(activity);
        this.pushQueue.clear();
        this.notifier.notifyIfEnabled(this.service.getContext(), activity);
    }

    private void loadLastAccepted() {
        String json;
        // With nothing stored, lastAccepted stays null and the first incoming activity counts as
        // different.
        if ((json = PreferenceStore.getString("com.weldator.motion_activity.last_accepted.v1")) == null) {
            Logger.warning("MOTION_ACTIVITY-UPLOAD", "No lastAccepted found");
            return;
        }
        this.lastAccepted = new Gson().fromJson(json, GUDetectedActivity.class);
    }

    private void storeLastAccepted() {
        // A failure to persist is only logged; the in-memory lastAccepted is still updated by the
        // caller.
        try {
            PreferenceStore.putString("com.weldator.motion_activity.last_accepted.v1", new Gson().toJson(this.lastAccepted));
        } catch (Exception e) {
            Logger.error("MOTION_ACTIVITY-UPLOAD", "Error storing last accepted, cause: " + e.getClass().getName());
        }
    }

    private void setLastAccepted(GUDetectedActivity activity) {
        this.lastAccepted = activity;
        this.storeLastAccepted();
    }

    /**
     * An activity passes when there is no previous one, when the previous one is finished, or when
     * its type differs. Example: last WALKING unfinished, new WALKING is dropped; after a later
     * position confirmation sets isFinished, WALKING passes again.
     */
    private boolean isDifferentFromLast(GUDetectedActivity newActivity) {
        GUDetectedActivity last;
        if ((last = this.lastAccepted) == null)
            return true;

        if (last.isFinished)
            return true;

        if (newActivity.type != last.type) {
            return true;
        }

        return false;
    }

    private boolean isOlderThanPosition(GUDetectedActivity newActivity) {
        // The comparison is strict, so an activity detected at exactly the position's elapsed time
        // waits.
        // Before any position has been accepted the activity waits for one.
        final Position lastPosition = this.service.mainModule.positionUpload.getLastPosition();
        return lastPosition != null && newActivity.detectionRealTime < lastPosition.elapsedRealTime;
    }

    void start() {
        // The upload is started before the listeners are registered; stop() leaves the queue
        // manager untouched.
        this.pushQueue.startUpload(this.service.mainModule.apiClient, null);
        this.registerPositionListener();
        this.registerActivityListener();
    }

    void stop() {
        this.service.mainModule.positionUpload.removeListener(this.positionListener);
        this.service.mainModule.motionActivity.activityDispatcher.removeListener(ManagerMotionActivity.ActivitySource.FUSED, this.activityListener, ManagerMotionActivity.InternalMotionActivity.values());
    }

    private static class PostOperations implements ResourceUploader.CallFactory<ApiClient.MotionActivityModel, ApiClient.MotionActivityModel, ApiClient.Block<ApiClient.MotionActivityModel>> {

        @Override
        public Call<ApiClient.Block<ApiClient.MotionActivityModel>> buildBlockCall(LinkedList<ApiClient.MotionActivityModel> elements, ApiClient provider) {
            final ApiClient.IOperationsApi api = (ApiClient.IOperationsApi) provider.getApi(ApiClient.ApiEndpoint.OPERATIONS);
            final ApiClient.Block<ApiClient.MotionActivityModel> block = new ApiClient.Block<ApiClient.MotionActivityModel>(elements);
            return api.postMotionActivity(provider.moduleId, block);

        }

        @Override
        public Call<ApiClient.MotionActivityModel> buildCall(ApiClient.MotionActivityModel enqueued, ApiClient provider) {
            return null;
        }
    }

    private static class ActivityNotifier {
        /**
         * Static counter starting at 1000; each notification takes the next id, so a new one never
         * replaces an earlier one.
         */
        private static int nextNotificationId = 1000;

        @SuppressWarnings("deprecation")
        private void showNotification(Context context, ManagerMotionActivity.InternalMotionActivity activityType, long ts) {
            final NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The same resource id feeds the small and large icon; it is 0 when the package lookup
            // fails.
            final int icon = getAppIconResId(context);
            final Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                    .setContentTitle("Motion Activity Updated")
                    .setContentText(activityType.name() + "(" + (new Date(ts)).toString() + ")")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true);

            notificationManager.notify(nextNotificationId++, builder.build());
        }

        static int getAppIconResId(Context context) {
            ApplicationInfo ai;
            try {
                ai = context.getPackageManager()
                        .getApplicationInfo(
                                context.getPackageName(),
                                PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
                return 0;
            }
            return ai.icon;
        }

        @SuppressWarnings("SpellCheckingInspection")
        private static boolean isNotificationEnabled(Context context) {
            // Notifications are opt-in: the flag defaults to false when absent from this private
            // preferences file.
            return context.getSharedPreferences("test", Context.MODE_PRIVATE).getBoolean("com.weldator.motion_activity.show_notification", false);
        }

        void notifyIfEnabled(Context context, GUDetectedActivity activity) {
            if (isNotificationEnabled(context)) {
                this.showNotification(context, activity.type, activity.detectionTime);
            }
        }
    }

    private static class ActivityConverter implements ResourceUploader.ElementExtractor<GUDetectedActivity, ApiClient.MotionActivityModel> {

        @Override
        public ApiClient.MotionActivityModel extract(GUDetectedActivity enqueued) {
            // Converts each queued activity to its API model before the block call is built.
            return enqueued.extractOperationsView();
        }
    }

    private static class PositionUpdateListener implements ManagerPositionUpload.PositionListener {
        final MotionActivityUploader uploader;

        private PositionUpdateListener(MotionActivityUploader uploader) {
            this.uploader = uploader;
        }

        @Override
        public void onPositionPushed(Position rawPosition) {
            Logger.debug("MOTION_ACTIVITY-UPLOAD", "Position Update Received by MA Uploader");

            // Scans the waiting activities in order, pushes the first one detected before this
            // position's elapsed time, removes it and stops, so at most one activity is released
            // per pushed position.
            final Iterator<GUDetectedActivity> it = this.uploader.waitingQueue.getQueue().iterator();
            while (it.hasNext()) {
                final GUDetectedActivity item = it.next();
                if (item.detectionRealTime < rawPosition.elapsedRealTime) {
                    try {
                        Logger.debug("MOTION_ACTIVITY-UPLOAD", "Found MA to be pushed: " + new Gson().toJson(item));
                    } catch (Exception ignored) {
                    }
                    this.uploader.pushActivity(item);

                    it.remove();
                    break;
                }
            }
        }

        @Override
        public void onPositionConfirmed(Position rawPosition) {
            // elapsed real time at which the position was confirmed
            final long elapsedConfirmation = rawPosition.elapsedRealTime + (rawPosition.confirmedAt - rawPosition.detectedAt);

            if (this.uploader.lastAccepted == null) return;

            if (elapsedConfirmation > this.uploader.lastAccepted.detectionRealTime) {
                // Once finished, the next activity of the same type is accepted again as a new
                // one; the flag is persisted with the activity.
                this.uploader.lastAccepted.isFinished = true;
                this.uploader.storeLastAccepted();
            }

        }
    }

    private static class ActivityChangeListener implements ManagerMotionActivity.InternalActivityListener {
        private final MotionActivityUploader uploader;

        private ActivityChangeListener(MotionActivityUploader uploader) {
            this.uploader = uploader;
        }

        @Override
        public void onActivityChanged(GUDetectedActivity lastActivity, GUDetectedActivity activity) {
            Logger.debug("MOTION_ACTIVITY-UPLOAD", "Motion Activity Received by Uploader: " + activity.getShortDescription());
            if (activity.type == ManagerMotionActivity.InternalMotionActivity.STILL) {
                Logger.info("MOTION_ACTIVITY-UPLOAD", "discarding activity because STILL");
                return;
            }
            // Clearing happens before the duplicate check, so any newer non-STILL activity drops
            // the waiting one even when the newer one is itself discarded.
            this.uploader.waitingQueue.clear();

            if (!this.uploader.isDifferentFromLast(activity)) {
                Logger.debug("MOTION_ACTIVITY-UPLOAD", "Discarding activity because same as last");
                return;
            }

            // Pushes at once when a position newer than the activity has already been accepted;
            // otherwise the activity waits for one, including when no position exists yet.
            if (this.uploader.isOlderThanPosition(activity)) {
                Logger.debug("MOTION_ACTIVITY-UPLOAD", "Activity accepted");
                this.uploader.pushActivity(activity);
            } else {
                Logger.debug("MOTION_ACTIVITY-UPLOAD", "Putting on wait because newer than last position update");
                this.uploader.waitingQueue.enqueue(activity);
            }

        }

    }

}
