package com.weldator.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * The service runs in the foreground only while the screen is off. Turning the screen on drops the
 * foreground state but keeps the service.
 */
public class ForegroundService extends android.app.Service {

    private static final String TAG = "FOREGROUND-MANAGER".concat("-SERVICE");
    /**
     * The launcher is static, so start and stop requests and the service's own callbacks share one
     * set of flags.
     */
    private static final ForegroundServiceLauncher foregroundServiceLauncher = new ForegroundServiceLauncher();

    private final ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();


    static void start(Context context) {
        foregroundServiceLauncher.startService(context);
    }

    static void stop(Context context) {
        foregroundServiceLauncher.stopService(context);
    }

    private void registerScreenStateReceiver() {
        screenStateReceiver.setOnScreenStateChangeListener(new ScreenStateReceiver.OnScreenStateChangeListener() {
            @Override
            public void onScreenON(Context context) {
                Logger.debug(TAG, "Received screen ON action, stopping foreground");
                foregroundServiceLauncher.stopForeground(ForegroundService.this);
            }

            @Override
            public void onScreenOFF(Context context) {
                Logger.debug(TAG, "Received screen OFF action, starting foreground");
                foregroundServiceLauncher.startForeground(ForegroundService.this);
            }
        });
        screenStateReceiver.registerScreenStateReceiver(this);
        Logger.debug(TAG, "Registered screen state broadcast receiver");
    }

    private void unregisterScreenStateReceiver() {
        screenStateReceiver.unregisterScreenStateReceiver(this);
        Logger.debug(TAG, "Unregistered screen state broadcast receiver");
    }

    @Override
    public void onCreate() {
        // Must come first, because a service started with startForegroundService has to call
        // startForeground promptly. Only after that does onServiceCreated apply stops that were
        // requested while starting.
        foregroundServiceLauncher.startForeground(this);
        registerScreenStateReceiver();
        foregroundServiceLauncher.onServiceCreated(this);
        Logger.debug(TAG, "ForegroundService onCreate()");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenStateReceiver();
        Logger.debug(TAG, "ForegroundService onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the system will not try to re-create the service after it's killed due to low memory
        return START_NOT_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class ForegroundServiceLauncher {

        private static final String WELDATOR_NOTIFICATION_CHANNEL_ID = "weldator_notification_channel_v1";

        private Notification notification;

        // all of this MUST be synchronized using 'this' lock
        private boolean starting = false;
        private boolean stopRequested = false;
        private boolean foregroundStopPending = false;


        /**
         * While starting is true, repeated starts are ignored. On Android O and later the channel
         * must exist before the notification that uses it is posted.
         */
        private synchronized void startService(final Context context) {
            if (starting) {
                Logger.debug("FOREGROUND-MANAGER", "Service NOT started because is already starting");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(context);
            }
            starting = true;
            stopRequested = false;
            foregroundStopPending = false;
            try {
                ContextCompat.startForegroundService(context, new Intent(context, ForegroundService.class));
            } catch (Throwable throwable) {
                Logger.error("FOREGROUND-MANAGER", "Received exception while starting foreground service");
            }
        }

        /**
         * A stop that arrives before onCreate is deferred. onServiceCreated performs it after
         * startForeground has been called.
         */
        private synchronized void stopService(final Context context) {
            if (starting) {
                // ForegroundService is creating/created, we have to wait for that, then self-stop
                stopRequested = true;
            } else {
                context.stopService(new Intent(context, ForegroundService.class));
            }
        }

        private synchronized void onServiceCreated(final Service service) {
            starting = false;
            if (foregroundStopPending) {
                foregroundStopPending = false;
                stopForeground(service); // apply the foreground stop requested while starting
            }
            if (stopRequested) {
                stopRequested = false;
                service.stopSelf();
            }
        }

        private synchronized void startForeground(final Service service) {
            // startForeground requires a non-zero notification id. The same cached Notification is
            // reused on every call.
            service.startForeground(19046836, buildNotification(service));
            Logger.debug(TAG, "Foreground started");
        }

        /**
         * A foreground stop that arrives while starting is deferred and applied in
         * onServiceCreated.
         */
        private synchronized void stopForeground(final Service service) {
            if (starting) {
                foregroundStopPending = true;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                } else {
                    service.stopForeground(true);
                }
                Logger.debug(TAG, "Foreground stopped");
            }
        }

        /**
         * Build notification for foreground. This <b> must <b/> return the same Object when called on the same Context
         * @return notification
         */
        private synchronized Notification buildNotification(Context context) {
            // Built once and cached, so the Context passed on the first call determines the
            // notification.
            if (notification == null) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, WELDATOR_NOTIFICATION_CHANNEL_ID)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(android.R.color.transparent)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET);

                notification = builder.build();
            }

            return notification;
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        private synchronized void createNotificationChannel(Context context) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Logger.debug(TAG, "NotificationManager is null");
                return;
            }
            if (notificationManager.getNotificationChannel(WELDATOR_NOTIFICATION_CHANNEL_ID) != null) {
                Logger.debug(TAG, "Notification channel with ID: " + WELDATOR_NOTIFICATION_CHANNEL_ID + " already exist");
                return;
            }
            CharSequence name = "Location";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(WELDATOR_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
            Logger.debug(TAG, "Created notification channel with ID: " + WELDATOR_NOTIFICATION_CHANNEL_ID);
        }
    }

}
