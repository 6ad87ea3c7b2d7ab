package com.weldator.android;

import androidx.annotation.Keep;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Adds and removes observers on the process-wide lifecycle. The interfaces map ON_START to
 * onMoveToForeground and ON_STOP to onMoveToBackground.
 */
class AppLifecycleListener
{
    interface ForegroundLifecycleListener extends LifecycleObserver
    {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        @Keep
        void onMoveToForeground();
    }

    interface BackgroundLifecycleListener extends LifecycleObserver
    {
        @Keep
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground();
    }

    /**
     * Receives both foreground and background transitions through one observer.
     */
    interface GlobalLifecycleListener extends LifecycleObserver
    {
        @Keep
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground();

        @Keep
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onMoveToForeground();
    }

    /**
     * A null listener is ignored. Errors from the lifecycle registry are logged and never reach
     * the caller.
     */
    static synchronized void addLifecycleListener(LifecycleObserver listener)
    {
        if(listener == null)
            return;

        try
        {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(listener);
        }
        catch (Throwable ignored)
        {
            Logger.error("APP-LIFECYCLE-LISTENER", "Error occurred during execution of addObserver()");
        }
    }

    /**
     * A null listener is ignored, and removal errors are only logged.
     */
    static synchronized void removeLifecycleListener(LifecycleObserver listener)
    {
        if(listener == null)
            return;

        try
        {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(listener);
        }
        catch (Throwable ignored)
        {
            Logger.error("APP-LIFECYCLE-LISTENER", "Error occurred during execution of removeObserver()");
        }
    }
}
