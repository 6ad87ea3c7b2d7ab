/*
 * Wraps one partial wake lock, which keeps the CPU running while the screen may be off. The lock
 * is created at construction, and acquire recreates it if creation failed. acquire takes a
 * timeout, so the lock lapses by itself. Both calls log rather than throw when the lock is missing
 * or in an unexpected state.
 */
package com.weldator.android;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.Nullable;

final class WakeLockHolder {

    private final Context context;
    private final String tag;
    private PowerManager.WakeLock wakeLock;

    WakeLockHolder(Context context, String lockTag) {
        this.context = context;
        this.tag = lockTag;
        wakeLock = this.createWakeLock(context, lockTag);
    }

    /**
     * Returns null when the power service is missing or creation throws. acquire then retries
     * creation, and release returns false.
     */
    @Nullable
    private PowerManager.WakeLock createWakeLock(Context context, String lockTag) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(pm == null) {
                Logger.error("WAKE_LOCK", "null power manager");
                return null;
            }
            return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
        } catch (Exception ex) {
            Logger.error("WAKE_LOCK", "Exception acquiring wakelock, cause: " + ex.getClass().getName());
            return null;
        }
    }

    /**
     * Ten minutes in ms, the default timeout for acquire().
     */
    private static final long ten_mins = 10 * 60 * 1000;

    boolean acquire() {
        return acquire(ten_mins);
    }

    boolean acquire(long maxTime) {
        if(wakeLock == null) {
            Logger.warning("WAKE_LOCK", "acquireLock called while lock null");
            wakeLock = createWakeLock(context, this.tag);
        }
        if(wakeLock != null) {
            // A held lock is not acquired again, so its timeout is not extended. True is returned
            // either way.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(maxTime);
            } else {
                Logger.warning("WAKE_LOCK", "acquireLock called while lock already acquired");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * False only when no lock exists. Releasing a lock that is not held is logged but still
     * returns true.
     */
    boolean release() {
        if(wakeLock == null) {
            Logger.warning("WAKE_LOCK", "releaseLock called while lock null");
            return false;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        } else {
            Logger.warning("WAKE_LOCK", "releaseLock called while lock not acquired");
        }
        return true;
    }

}
