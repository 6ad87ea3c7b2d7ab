package com.weldator.android;

import android.app.Activity;
import android.os.Looper;

/**
 * This class is used to handle pushing after an error.
 * It takes into account the type of error to relaunch pushing or not, it also removes
 * its listeners once they have fired.
 */
class NetworkRetryHandler {

    /** Flag indicating if it is already monitoring app state becoming active. */
    private boolean appActiveRegistered;
    /** Flag indicating if it is already monitoring for changes in data connectivity. */
    private boolean networkRegistered;

    /** Reference to the component in charge of monitoring app state. */
    private final ActivityStateTracker appStateHandler;
    /** Reference to the component calling for retrying when the timers elapse. */
    private final RetryHost apiClient;

    /** Looper on which network connectivity callbacks are delivered. */
    private final Looper looper;

    private final BackoffManager retryTimer;

    /** String identifying the type of log printed by the class. */
    private final String logTag;

    NetworkRetryHandler(Looper looper, ActivityStateTracker handler, RetryHost client, String tag) {
        this.apiClient = client;
        this.logTag = tag;
        this.looper = looper;
        this.appStateHandler = handler;

        this.retryTimer = new BackoffManager();
    }

    /**
     * The delay is in milliseconds. The log truncates it to whole seconds, e.g. 1500 gives "1
     * seconds".
     */
    private void scheduleRetry(ErrorCode error) {
        long delay = retryTimer.getDelay(error);
        Logger.info(logTag, "retry in " + (delay / 1000) + " seconds");
        apiClient.scheduleRetryAfter(delay);
    }

    private boolean isTimerNeeded() {
        return false;
    }

    private void registerForAppActive() {
        // check for using timer or only listeners
        if (isTimerNeeded()) {
            // the timer used to ease the job done by listeners
            Logger.debug(logTag, "Setting timer and registering appState listener");
            int delay = (int) retryTimer.getDelay(ErrorCode.NO_NETWORK);
            apiClient.scheduleRetryAfter(delay);
        } else {
            Logger.debug(logTag, "No need to set a timer for re trying. Using the listener is ok");
        }

        // create and register a listener which is fired when the app becomes active
        if (appActiveRegistered) {
            Logger.debug(logTag, "already registered for app becoming active");
        } else {
            appActiveRegistered = true;
            appStateHandler.addStateListener(new WeldaTorService.ActivityCallback() {
                @Override
                public void onStateChanged(WeldaTorService.ServiceState oldState, WeldaTorService.ServiceState newState) {
                    if (newState == WeldaTorService.ServiceState.ACTIVE) {
                        // One-shot: the listener removes itself with the same states it was
                        // registered for, then retries immediately.
                        appStateHandler.removeStateListener(this, new WeldaTorService.ServiceState[] { WeldaTorService.ServiceState.ACTIVE });
                        appActiveRegistered = false;
                        Logger.debug(logTag, "The app has been launched. Trying to push");
                        apiClient.scheduleRetryAfter(0);
                    }
                }

                @Override
                public void onActivityChanged(Activity activity, WeldaTorService.ServiceState oldState, WeldaTorService.ServiceState newState) {
                    // nothing to do... only released when the whole app is visible to the user
                }
            }, new WeldaTorService.ServiceState[] { WeldaTorService.ServiceState.ACTIVE });
        }

        if (networkRegistered) {
            Logger.debug(logTag, "already registered for network connectivity");
            return;
        }

        Logger.debug(logTag, "Registering for network connectivity");
        networkRegistered = true;

        // new listener for network connectivity works with Network Monitor to get updates about network status
        ConnectivityMonitor monitor = apiClient.getApiClient().connectivityMonitor;
        // The two listeners are independent. Each one that fires schedules its own immediate
        // retry, so one NO_NETWORK error can lead to two retries, and the other listener stays
        // registered.
        monitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnected() {
                ConnectivityMonitor monitor = apiClient.getApiClient().connectivityMonitor;
                // Removed on the first connection, so this fires once per registration.
                monitor.removeListener(this);
                networkRegistered = false;
                apiClient.scheduleRetryAfter(0); // try ASAP
            }

            @Override
            public void onDisconnected() {
                // do nothing, nothing to do on disconnections
            }
        }, looper);
    }

    /**
     * NO_NETWORK waits for the app becoming ACTIVE or for connectivity. Other errors retry after a
     * BackoffManager delay for that error type.
     */
    void onError(ErrorCode error) {
        switch (error) {
            case NO_NETWORK: registerForAppActive();
                             break;
            default: scheduleRetry(error);
                     break;
        }
    }

    void reset() {
        retryTimer.resetBackoffs();
    }

    interface RetryHost {

        /** @param delay delay after which request is retried, in millis */
        void scheduleRetryAfter(long delay);

        ApiClient getApiClient();

    }

}
