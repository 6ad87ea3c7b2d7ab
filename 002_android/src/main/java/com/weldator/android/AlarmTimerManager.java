package com.weldator.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.Nullable;

/**
 * Keeps one AlarmTimer per message code, keyed by its what value. Cancelling a timer cancels both
 * its alarm and any handler message queued with the same code.
 */
class AlarmTimerManager {
    private final Context context;
    private final Handler handler;
    private final SparseArray<AlarmTimer> timers;

    AlarmTimerManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        timers = new SparseArray<>();
    }

    /**
     * The timers map is not changed here, so getTimer still returns a timer after cancelTimer.
     * Only cancelAll clears the map.
     */
    private void removeTimer(AlarmTimer timer) {
        if (timer == null) {
            Logger.error("TIMER", "Cannot remove timer because is null");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.error("TIMER", "Cannot remove timer because AlarmManager is null");
            return;
        }

        PendingIntent pendingIntent = timer.pendingIntent;
        if (pendingIntent == null) {
            Logger.error("TIMER", "Unable to remove message due to null Intent; code: " + timer.what);
            return;
        }

        // Calls into the system service can throw at runtime when the system process is gone. The
        // failure is logged and swallowed so callers carry on.
        try {
            Logger.debug("TIMER", "Removing timer with code: " + timer.what);
            alarmManager.cancel(pendingIntent);
            handler.removeMessages(timer.what);
        } catch (RuntimeException e) {
            Logger.error("TIMER", "DeadSystemException");
        }
    }

    void cancelTimer(int what) {
        AlarmTimer timer = timers.get(what);
        if (timer == null) {
            Logger.warning("TIMER", "No timer with code: " + what);
            return;
        }

        removeTimer(timer);
    }

    /**
     * Null or unreadable entries are skipped. The map is cleared at the end either way.
     */
    void cancelAll() {
        AlarmTimer timer;
        for (int i = 0; i < timers.size(); i++) {
            try {
                timer = timers.valueAt(i);
            } catch (Exception e) {
                Logger.error("TIMER", "Error occurred during read of timer");
                continue;
            }

            if (timer == null) {
                Logger.error("TIMER", "Unable to remove timer because is null");
                continue;
            }

            removeTimer(timer);
        }

        timers.clear();
    }

    @Nullable
    AlarmTimer getTimer(int timerWhat) {
        return timers.get(timerWhat);
    }

    /**
     * A timer with the same what replaces the stored one without cancelling its alarm.
     */
    void setTimer(AlarmTimer timer) {
        Logger.debug("TIMER", "Setting timer with code: " + timer.what);
        timers.put(timer.what, timer);
    }

    static class AlarmTimer {
        final int what;
        final long delayMillis;
        final long triggerTime;
        /**
         * A timer without a PendingIntent cannot be cancelled by removeTimer.
         */
        @Nullable
        final PendingIntent pendingIntent;

        AlarmTimer(int what, long delayMillis, long triggerTime, @Nullable PendingIntent pendingIntent) {
            this.what = what;
            this.delayMillis = delayMillis;
            this.triggerTime = triggerTime;
            this.pendingIntent = pendingIntent;
        }
    }
}
