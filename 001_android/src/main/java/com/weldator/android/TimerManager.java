package com.weldator.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.Nullable;

/**
 * Tracks scheduled timers by code, with at most one timer per code.
 */
class TimerManager {
    private final Context context;
    private final Handler handler;
    private final SparseArray<Timer> timers = new SparseArray<>();

    static class Timer {
        final int code;
        final long delayMillis;
        final long firesAtMillis;
        @Nullable
        final PendingIntent pendingIntent;

        Timer(int code, long delayMillis, long firesAtMillis, @Nullable PendingIntent pendingIntent) {
            this.code = code;
            this.delayMillis = delayMillis;
            this.firesAtMillis = firesAtMillis;
            this.pendingIntent = pendingIntent;
        }
    }

    /**
     * The alarm is cancelled through its PendingIntent, and handler messages are removed by the
     * same code. Without an intent, neither of them is cancelled.
     */
    private void cancelTimer(Timer timer) {
        if (timer == null) {
            Logger.error("TIMER", "Cannot remove timer because is null");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
        if (alarmManager == null) {
            Logger.error("TIMER", "Cannot remove timer because AlarmManager is null");
            return;
        }
        PendingIntent pendingIntent = timer.pendingIntent;
        if (pendingIntent == null) {
            Logger.error("TIMER", "Unable to remove message due to null Intent; code: " + timer.code);
            return;
        }
        try {
            Logger.debug("TIMER", "Removing timer with code: " + timer.code);
            alarmManager.cancel(pendingIntent);
            this.handler.removeMessages(timer.code);
        } catch (RuntimeException e) {
            Logger.error("TIMER", "DeadSystemException");
        }
    }

    /**
     * Cancels but keeps the entry, so getTimer(code) still returns it; only cancelAllTimers clears
     * the map.
     */
    void cancelTimerByCode(int code) {
        Timer timer = this.timers.get(code);
        if (timer == null) {
            Logger.warning("TIMER", "No timer with code: " + code);
            return;
        }
        cancelTimer(timer);
    }

    void cancelAllTimers() {
        // An entry that cannot be read is skipped, and the map is cleared afterwards regardless.
        for (int i = 0; i < this.timers.size(); i++) {
            Timer timer;
            try {
                timer = this.timers.valueAt(i);
            } catch (Exception e) {
                Logger.error("TIMER", "Error occurred during read of timer");
                continue;
            }
            if (timer != null) {
                cancelTimer(timer);
            } else {
                Logger.error("TIMER", "Unable to remove timer because is null");
            }
        }
        this.timers.clear();
    }

    @Nullable
    Timer getTimer(int code) {
        return this.timers.get(code);
    }

    void setTimer(Timer timer) {
        Logger.debug("TIMER", "Setting timer with code: " + timer.code);
        // Replaces any timer with the same code without cancelling the old one.
        this.timers.put(timer.code, timer);
    }

    TimerManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }
}
