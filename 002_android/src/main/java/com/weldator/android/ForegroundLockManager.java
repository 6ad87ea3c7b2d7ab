package com.weldator.android;

import android.content.Context;
import android.os.Build;

import java.util.HashSet;

/**
 * Lock counting by tag. RELEASED means no tags. ACQUIRED means tags are held but the service has
 * not started. STARTED means the foreground service is running. The service stops only when the
 * last tag is released.
 */
class ForegroundLockManager {

    /**
     * volatile is needed for the double-checked locking, so no thread sees a partly built
     * instance.
     */
    private static volatile ForegroundLockManager instance = null;
    private final HashSet<String> lockTags;

    private ForegroundState state;

    private ForegroundLockManager() {
        // avoid external instantiation
        lockTags = new HashSet<>();
        state = ForegroundState.RELEASED;
    }

    static ForegroundLockManager getInstance() {
        if (instance == null) {
            synchronized (ForegroundLockManager.class) {
                if (instance == null) {
                    instance = new ForegroundLockManager();
                }
            }
        }

        return instance;
    }

    private void setState(ForegroundState newState) {
        if (state == ForegroundState.RELEASED && newState == ForegroundState.ACQUIRED) {
            Logger.debug("FOREGROUND-MANAGER", "------------Acquired foreground lock------------");
        }

        if (state != newState) {
            Logger.debug("FOREGROUND-MANAGER", "Set state from " + state + " to " + newState);
            state = newState;
        }

        if (newState == ForegroundState.RELEASED) {
            Logger.debug("FOREGROUND-MANAGER", "------------Released foreground lock------------");
        }
    }

    /**
     * In ACQUIRED, starting is tried again, because an earlier try may have been skipped while the
     * screen was interactive.
     */
    private void updateForeground(Context context) {
        if (state == ForegroundState.STARTED) {
            Logger.debug("FOREGROUND-MANAGER", "Foreground service already started");
            return;
        } else if (state == ForegroundState.ACQUIRED) {
            Logger.debug("FOREGROUND-MANAGER", "Foreground lock already acquired");
        } else {
            setState(ForegroundState.ACQUIRED);
        }

        startForegroundService(context);
    }

    private void releaseForeground(Context context) {
        if (state == ForegroundState.RELEASED) {
            Logger.debug("FOREGROUND-MANAGER", "Foreground lock already released");
            return;
        }

        // Releasing one tag changes nothing while other tags remain.
        if (!lockTags.isEmpty()) {
            Logger.debug("FOREGROUND-MANAGER", "Lock map is not empty, remaining to " + state.name() + " state");
            return;
        }

        // The service is stopped only if it reached STARTED. From ACQUIRED the state goes straight
        // to RELEASED.
        stopForegroundService(context);

        setState(ForegroundState.RELEASED);
    }

    private void startForegroundService(Context context) {
        switch (state) {
            case ACQUIRED: {
                // The service starts only when the screen is not interactive. Otherwise the state
                // stays ACQUIRED until a new tag triggers another try.
                if (!PowerManagerHelper.getInstance().isScreenInteractive(context)) {
                    ForegroundService.start(context);

                    setState(ForegroundState.STARTED);
                } else {
                    Logger.debug("FOREGROUND-MANAGER", "Screen is Interactive, NOT starting foreground service");
                }
                break;
            }
            case STARTED: {
                Logger.debug("FOREGROUND-MANAGER", "Foreground service already started");
                break;
            }
            case RELEASED: {
                Logger.error("FOREGROUND-MANAGER", "Foreground service is released");
                break;
            }
            default:
                break;
        }
    }

    private void stopForegroundService(Context context) {
        if (state == ForegroundState.STARTED) {
            ForegroundService.stop(context);
        }
    }

    synchronized void acquireLock(Context context, String lockTag) {
        // Above SDK 30 no tag is ever stored, so releaseLock finds nothing to release.
        if (Build.VERSION.SDK_INT > 30) return;

        // Tags form a set, so acquiring the same tag twice counts once and one release frees it.
        if (lockTags.contains(lockTag)) {
            Logger.debug("FOREGROUND-MANAGER", "Lock set already contains lock tag: " + lockTag);
            return;
        }

        lockTags.add(lockTag);
        Logger.debug("FOREGROUND-MANAGER", "Required foreground lock with tag: " + lockTag + ", lock count: " + lockTags.size());

        updateForeground(context);
    }

    synchronized void releaseLock(Context context, String lockTag) {
        if (!lockTags.contains(lockTag)) {
            Logger.debug("FOREGROUND-MANAGER", "Lock set doesn't contains lock tag: " + lockTag);
            return;
        }

        lockTags.remove(lockTag);
        Logger.debug("FOREGROUND-MANAGER", "Released foreground lock with tag: " + lockTag + ", lock count: " + lockTags.size());

        releaseForeground(context);
    }

    enum ForegroundState {
        ACQUIRED,
        STARTED,
        RELEASED
    }
}
