/*
 * Implements PushScheduler by turning a message into a broadcast intent for GUTimerReceiver. The
 * broadcast is either sent at once or scheduled through AlarmManager on the elapsed-realtime
 * clock. Each timer is recorded in the service's timer layer under the message's what() value. The
 * intent carries a nonce and a data bundle holding the version, sender package, a local flag, the
 * type and any extra data.
 */
package com.weldator.android;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

class TimerScheduler implements PushScheduler {
    private final WeldaTorService service;

    TimerScheduler(WeldaTorService service) {
        this.service = service;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleAlarm(PendingIntent pendingBroadcast, int time, boolean shouldWakeUp) {
        AlarmManager alarmManager =
                (AlarmManager) service.getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.error("TIMER", "Null alarm manager");
            return;
        }
        int alarmType;
        // The device is woken only when background work is allowed and the message asks for it;
        // otherwise the alarm waits until the device is awake.
        if (service.canRunInBackground() && shouldWakeUp) {
            alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
        } else {
            alarmType = AlarmManager.ELAPSED_REALTIME;
        }
        // Exact alarms are used only on API levels 19 to 30; outside that range set is used, which
        // the system may defer or batch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT <= 30) {
            alarmManager.setExact(
                    alarmType, SystemClock.elapsedRealtime() + time, pendingBroadcast);
        } else {
            alarmManager.set(alarmType, SystemClock.elapsedRealtime() + time, pendingBroadcast);
        }
    }

    private AlarmTimerManager.AlarmTimer buildTimerRecord(int timerId, long time, PendingIntent pendingBroadcast) {
        // timeToWait is an absolute deadline; a 5000 ms delay at elapsed time 100000 gives 105000.
        final long timeToWait = SystemClock.elapsedRealtime() + time;
        return new AlarmTimerManager.AlarmTimer(timerId, time, timeToWait, pendingBroadcast);
    }

    private Intent buildMessageIntent(String type, Bundle messageData) {
        Intent messageIntent = new Intent();
        messageIntent.setClass(service.getContext(), GUTimerReceiver.class);
        messageIntent.putExtra("nonce", service.getRandomSeed());
        // The base fields go in first and messageData is merged afterwards, so entries in
        // messageData with the same keys replace them.
        messageIntent.putExtra("data", fillMessageBundle(type, new Bundle(), true));
        if (messageData != null) {
            messageIntent.getBundleExtra("data").putAll(messageData);
        }
        return messageIntent;
    }

    /**
     * The request code is the message's what() value. With FLAG_UPDATE_CURRENT, a later request
     * for the same message reuses the PendingIntent and replaces its extras, so AlarmManager
     * replaces the earlier alarm instead of adding another one.
     */
    private PendingIntent createPendingBroadcast(Intent toTrigger, int requestCode) {
        // FLAG_IMMUTABLE is only available from API 23
        int flags = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(
                service.getContext(),
                requestCode,
                toTrigger,
                flags);
    }

    private Bundle fillMessageBundle(String type, Bundle bundle, boolean isTimer) {
        bundle.putDouble(MessageKeys.MessageKey.VERSION.toString(), WeldaTor.MESSAGE_VERSION_NUMBER);
        bundle.putString(MessageKeys.MessageKey.SENDER_PACKAGE_NAME.toString(), service.getContext().getPackageName());
        bundle.putBoolean(MessageKeys.MessageKey.LOCAL.toString(), isTimer);
        bundle.putString(MessageKeys.MessageKey.TYPE.toString(), type);
        return bundle;
    }

    @Override
    public void send(MessageKeys message, int delay, Bundle messageData) {
        final Intent timerMessageIntent = buildMessageIntent(message.name(), messageData);

        // A zero delay cancels any recorded timer for this message, records a timer without a
        // PendingIntent and broadcasts right away.
        if (delay == 0) {
            Logger.info("TIMER", "Send broadcast for: " + message.name() + " with wakeUp: " + message.hasToWakeUp());
            service.timerLayer.cancelTimer(message.what());
            service.timerLayer.setTimer(this.buildTimerRecord(message.what(), delay, null));
            service.getContext().sendBroadcast(timerMessageIntent);
        } else {
            int seconds;

            // Integer division truncates the logged value, so a 1500 ms delay is shown as 1
            // second.
            Logger.info("TIMER", "Setting timer: " + message.name() + " in: " + (seconds = (delay/ 1000)) + " seconds, with wakeUp: " + message.hasToWakeUp());
            PendingIntent pendingBroadcast = createPendingBroadcast(timerMessageIntent, message.what());

            // The timer is recorded before the alarm is scheduled, so the record exists even if
            // scheduleAlarm returns early.
            service.timerLayer.setTimer(buildTimerRecord(message.what(), delay, pendingBroadcast));
            scheduleAlarm(pendingBroadcast, delay, message.hasToWakeUp());
            Logger.info("TIMER", "Set timer: " + message.name() + " in: " + seconds + " seconds, with wakeUp: " + message.hasToWakeUp());
        }
    }
}
