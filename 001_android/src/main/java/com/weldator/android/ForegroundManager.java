package com.weldator.android;

import android.content.Context;
import android.os.Build;

import java.util.HashSet;

/**
 * Process-wide singleton. The tags form a set, so acquiring the same tag twice counts once and a
 * single release frees it. States go RELEASED, then ACQUIRED (locked, no service), then STARTED
 * (service running).
 */
class ForegroundManager {
    /**
     * volatile is required for the double-checked locking in getInstance().
     */
    private static volatile ForegroundManager instance = null;
    private final HashSet<String> lockTags = new HashSet<>();
    private ForegroundState state = ForegroundState.RELEASED;

    private ForegroundManager() {
    }

    static ForegroundManager getInstance() {
        if (instance == null) {
            synchronized (ForegroundManager.class) {
                if (instance == null) {
                    instance = new ForegroundManager();
                }
            }
        }
        return instance;
    }

    private void setState(ForegroundState foregroundState) {
        ForegroundState foregroundState2 = ForegroundState.RELEASED;
        if (this.state == foregroundState2 && foregroundState == ForegroundState.ACQUIRED) {
            Logger.debug("FOREGROUND-MANAGER", "------------Acquired foreground lock------------");
        }
        if (this.state != foregroundState) {
            Logger.debug("FOREGROUND-MANAGER", "Set state from " + this.state + " to " + foregroundState);
            this.state = foregroundState;
        }
        // Logs the release banner on every call with RELEASED, even if the state was already
        // RELEASED.
        if (foregroundState == foregroundState2) {
            Logger.debug("FOREGROUND-MANAGER", "------------Released foreground lock------------");
        }
    }

    private void requestForeground(Context context) {
        ForegroundState foregroundState = this.state;
        if (foregroundState == ForegroundState.STARTED) {
            Logger.debug("FOREGROUND-MANAGER", "Foreground service already started");
            return;
        } else {
            // ACQUIRED still falls through to updateForegroundService, so each new tag retries
            // starting the service.
            if (foregroundState == ForegroundState.ACQUIRED) {
                Logger.debug("FOREGROUND-MANAGER", "Foreground lock already acquired");
            } else {
                setState(ForegroundState.ACQUIRED);
            }
        }
        updateForegroundService(context);
    }

    private void releaseForeground(Context context) {
        ForegroundState foregroundState = ForegroundState.RELEASED;
        if (this.state == foregroundState) {
            Logger.debug("FOREGROUND-MANAGER", "Foreground lock already released");
        } else if (!this.lockTags.isEmpty()) {
            Logger.debug("FOREGROUND-MANAGER", "Lock map is not empty, remaining to " + this.state.name() + " state");
        } else {
            // Must run before setState(RELEASED), because stopForegroundService stops the service
            // only while the state is STARTED.
            stopForegroundService(context);
            setState(foregroundState);
        }
    }

    private void updateForegroundService(Context context) {
        ForegroundState foregroundState = this.state;
        if (foregroundState == ForegroundState.STARTED) {
            Logger.debug("FOREGROUND-MANAGER", "Foreground service already started");
        } else if (foregroundState == ForegroundState.RELEASED) {
            Logger.error("FOREGROUND-MANAGER", "Foreground service is released");
        } else if (!ScreenStateChecker.getInstance().isScreenOn(context)) {
            ForegroundService.start(context);
            setState(ForegroundState.STARTED);
        } else {
            Logger.debug("FOREGROUND-MANAGER", "Screen is Interactive, NOT starting foreground service");
        }
    }

    private void stopForegroundService(Context context) {
        if (this.state == ForegroundState.STARTED) {
            ForegroundService.stop(context);
        }
    }

    synchronized void acquireLock(Context context, String lockTag) {
        // Foreground locks are not taken above API 30
        if (Build.VERSION.SDK_INT > 30) {
            return;
        }
        if (this.lockTags.contains(lockTag)) {
            Logger.debug("FOREGROUND-MANAGER", "Lock set already contains lock tag: " + lockTag);
        } else {
            this.lockTags.add(lockTag);
            Logger.debug("FOREGROUND-MANAGER", "Required foreground lock with tag: " + lockTag + ", lock count: " + this.lockTags.size());
            requestForeground(context);
        }
    }

    /**
     * Not gated by SDK level. Above API 30 no tags are ever added, so every release returns early.
     */
    synchronized void releaseLock(Context context, String lockTag) {
        if (!this.lockTags.contains(lockTag)) {
            Logger.debug("FOREGROUND-MANAGER", "Lock set doesn't contains lock tag: " + lockTag);
            return;
        }
        this.lockTags.remove(lockTag);
        Logger.debug("FOREGROUND-MANAGER", "Released foreground lock with tag: " + lockTag + ", lock count: " + this.lockTags.size());
        releaseForeground(context);
    }

    enum ForegroundState {
        ACQUIRED,
        STARTED,
        RELEASED
    }
}
