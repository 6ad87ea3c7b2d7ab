/*
 * Decides when a queue push is retried after an error, and asks its QueueWorkerListener to
 * schedule the next push. Errors other than NO_NETWORK get a delay from a BackoffManager, and
 * handleSuccess resets those backoffs. NO_NETWORK instead arms one-shot listeners, which schedule
 * an immediate push when the app becomes active or the network returns.
 */
package com.weldator.android;

import android.app.Activity;
import android.os.Looper;

class QueueWorker {

    private final Looper looper;
    private final ActivityLifecycleTracker appStateHandler;
    private final QueueWorkerListener listener;
    private final String logTag;
    private final BackoffManager backoff;

    /**
     * Each flag stays true while its one-shot listener is registered, so repeated NO_NETWORK
     * errors add no duplicate listeners. The listener clears the flag when it fires.
     */
    private boolean networkRegistered;
    private boolean appActiveRegistered;

    interface QueueWorkerListener {
        void scheduleNextPush(long time);

        ApiClient getApiClient();
    }

    QueueWorker(Looper looper, ActivityLifecycleTracker appStateHandler, QueueWorkerListener listener, String logTag) {
        this.listener = listener;
        this.logTag = logTag;
        this.looper = looper;
        this.appStateHandler = appStateHandler;
        this.backoff = new BackoffManager();
    }

    private void scheduleRetry(ErrorCode errorCode) {
        long delay = backoff.getDelay(errorCode);
        // The delay is in ms, and the log shows whole seconds, so 1500 logs as 1.
        Logger.info(logTag, "retry in " + delay / 1000 + " seconds");
        this.listener.scheduleNextPush(delay);
    }

    private void handleNoNetwork() {
        if(this.shouldUseTimer()) {
            Logger.debug(logTag, "Setting timer and registering appState listener");
            int delay = (int) backoff.getDelay(ErrorCode.NO_NETWORK);
            this.listener.scheduleNextPush(delay);
        } else {
            Logger.debug(logTag, "No need to set a timer for re trying. Using the listener is ok");
        }


        if(this.appActiveRegistered) {
            Logger.debug(logTag, "already registered for app becoming active");
        } else {
            this.appActiveRegistered = true;
            this.appStateHandler.addListener(new WeldaTorService.ActivityCallback() {
                @Override
                public void onActivityChanged(Activity activity, WeldaTorService.ServiceState previousState, WeldaTorService.ServiceState newState) {
                }

                @Override
                public void onStateChanged(WeldaTorService.ServiceState prevState, WeldaTorService.ServiceState newState) {
                    // Only ACTIVE triggers it. The listener removes itself and clears the flag, so
                    // a later NO_NETWORK error can register a new one.
                    if (newState == WeldaTorService.ServiceState.ACTIVE) {
                        appStateHandler.removeListener(this, WeldaTorService.ServiceState.ACTIVE);
                        appActiveRegistered = false;
                        Logger.debug(logTag, "The app has been launched. Trying to push");
                        listener.scheduleNextPush(0);
                    }
                }
            }, WeldaTorService.ServiceState.ACTIVE);
        }

        if(this.networkRegistered) {
            Logger.debug(logTag, "already registered for network connectivity");
        } else {
            Logger.debug(logTag, "Registering for network connectivity");
            this.networkRegistered = true;
            // The callback is delivered on this worker's looper. onConnected unregisters and
            // pushes at once, while onDisconnected does nothing.
            this.listener.getApiClient().connectivityMonitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
                @Override
                public void onConnected() {
                    listener.getApiClient().connectivityMonitor.removeListener(this);
                    networkRegistered = false;
                    listener.scheduleNextPush(0);
                }

                @Override
                public void onDisconnected() {
                }
            }, this.looper);
        }
    }

    private boolean shouldUseTimer() {
        return false;
    }

    /**
     * Every error code except NO_NETWORK takes the backoff path.
     */
    void handleError(ErrorCode errorCode) {
        switch (errorCode) {
            case NO_NETWORK:
                handleNoNetwork();
                break;
            default:
                scheduleRetry(errorCode);
        }
    }

    /**
     * This is the only place the backoff is reset, so backoff state carries over between errors
     * until a push succeeds.
     */
    void handleSuccess() {
        this.backoff.resetBackoffs();
    }
}
