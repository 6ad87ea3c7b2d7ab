package com.weldator.android;

import androidx.annotation.Keep;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Static helpers that attach observers to the process-wide lifecycle, whose ON_START and ON_STOP
 * fire when the app as a whole enters or leaves the foreground.
 */
class AppLifecycleListener {

    private static final String TAG = "APP-LIFECYCLE-LISTENER";

    /**
     * Receives both transitions; the single-event interfaces below let a listener take only one.
     */
    interface GlobalLifecycleListener extends LifecycleObserver {
        // Connects the ON_START event of ProcessLifecycleOwner (moveToForeground) to this function when added to ProcessLifecycleOwner's Lifecycle to notify the app's global state has moved to foreground
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        @Keep
        void onMoveToForeground();
        // Connects the ON_STOP event of ProcessLifecycleOwner (moveToBackground) to this function when added to ProcessLifecycleOwner's Lifecycle to notify the app's global state has moved to background
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        @Keep
        void onMoveToBackground();
    }

    interface ForegroundLifecycleListener extends LifecycleObserver {
        // Connects the ON_START event of ProcessLifecycleOwner (moveToForeground) to this function when added to ProcessLifecycleOwner's Lifecycle to notify the app's global state has moved to foreground
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        @Keep
        void onMoveToForeground();
    }

    interface BackgroundLifecycleListener extends LifecycleObserver {
        // Connects the ON_STOP event of ProcessLifecycleOwner (moveToBackground) to this function when added to ProcessLifecycleOwner's Lifecycle to notify the app's global state has moved to background
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        @Keep
        void onMoveToBackground();
    }

    /**
     * A null listener is ignored. Any Throwable from ProcessLifecycleOwner is logged and
     * swallowed, so a failed registration is not reported to the caller.
     */
    static synchronized void addListener(LifecycleObserver listener){
        if(listener == null)
            return;
        try {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(listener);
        }
        catch (Throwable t){
            Logger.error(TAG, "Error occurred during execution of addObserver()");
        }
    }

    /**
     * Same contract as addListener: null is ignored and failures are only logged.
     */
    static synchronized void removeListener(LifecycleObserver listener){
        if(listener == null)
            return;
        try {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(listener);
        }
        catch (Throwable t){
            Logger.error(TAG, "Error occurred during execution of removeObserver()");
        }
    }

}
