/*
 * Tracks whether the device's active network is validated and delivers connected or disconnected
 * callbacks to listeners, each on the Looper it registered with. From API 24 it registers a
 * default-network callback, and below that a CONNECTIVITY_ACTION broadcast receiver; either path
 * calls updateState with a freshly read NetworkState. updateState drops the event when the state
 * equals the last one, and otherwise posts a notification to every listener, whose task re-reads
 * the state on the listener's thread. The system listener is registered when the first listener is
 * added and unregistered when the last is removed, and lock guards the listener map and the
 * current state.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.net.ConnectivityManagerCompat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class that monitor network status (any API and under API 24).
 *
 * The {@link #addListener(ConnectivityListener, Looper)} must be called after object build, with the appriopriate looper
 * to start monitoring network changes.
 *
 */
class ConnectivityMonitor {
    interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
    }

    /**
     * Guards listeners and currentState, and is held while the system listener is registered and
     * while notifications are posted.
     */
    private final Object lock = new Object();
    private final ConnectivityManager connectivityManager;
    private final Context appContext;
    /**
     * Insertion-ordered, so listeners are notified in the order they were added. Re-adding a
     * listener replaces its handler but keeps its place.
     */
    private final LinkedHashMap<ConnectivityListener, Handler> listeners = new LinkedHashMap<>();
    /**
     * Last state accepted by updateState, or the state read when the first listener was added; it
     * is null until then.
     */
    private NetworkState currentState;
    @RequiresApi(Build.VERSION_CODES.N) private NetworkCallbackImpl networkCallback;
    // used below API 24
    private NetworkChangeReceiver broadcastReceiver; // broadcast receiver uses main thread for messages.

    /**
     * Only one of networkCallback and broadcastReceiver is created, chosen by API level. The
     * register and unregister methods use the same check, so they pick the one that exists.
     */
    ConnectivityMonitor(@NonNull Context context) {
        appContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        if (isNetworkCallbackSupported()) {
            networkCallback = new NetworkCallbackImpl();
        } else {
            broadcastReceiver = new NetworkChangeReceiver();
        }
    }

    /**
     * The posted task reads the network state when it runs rather than using the state that
     * triggered it, so the callback reflects the network at delivery time. Only the validated flag
     * decides between onConnected and onDisconnected.
     */
    private void notifyListener(final ConnectivityListener listener, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NetworkState state = readNetworkState();
                if (state.isValidated()) {
                    listener.onConnected();
                } else {
                    listener.onDisconnected();
                }
            }
        });
    }

    /**
     * A failed callback registration is logged and swallowed, which leaves the monitor without
     * updates, but isConnected() still answers.
     */
    private void registerNetworkListener() {
        if (isNetworkCallbackSupported()) {
            try {
                Logger.debug("UTILITY-NETWORK",  "Registering network callback");
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } catch (Exception e) {
                Logger.error("UTILITY-NETWORK", "Received exception while registering network callback ");
            }
        } else {
            Logger.debug("UTILITY-NETWORK", "Registering broadcast receiver");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * Unregistering a callback or receiver that is not registered throws; that exception is caught
     * and logged here.
     */
    private void unregisterNetworkListener() {
        if (isNetworkCallbackSupported()) {
            try {
                Logger.debug("UTILITY-NETWORK",  "Unregistering network callback");
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Logger.error("UTILITY-NETWORK", "Received exception while unregistering network callback");
            }
        } else {
            Logger.debug("UTILITY-NETWORK", "Unregistering broadcast receiver");

            try {
                appContext.unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Logger.error("UTILITY-NETWORK", "Received exception while unregistering network broadcast receiver");
            }
        }
    }

    private static boolean isNetworkCallbackSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Both overrides ignore the Network argument and re-read the whole state from
     * ConnectivityManager. Repeated capability updates with no visible change are filtered out by
     * updateState.
     */
    @RequiresApi(Build.VERSION_CODES.N) private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            Logger.debug("UTILITY-NETWORK", String.format("Network capabilities changed: %s", networkCapabilities));
            updateState(readNetworkState());
        }

        @Override
        public void onLost(@NonNull Network network) {
            Logger.debug("UTILITY-NETWORK",  "Network connection lost");
            updateState(readNetworkState());
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.debug("UTILITY-NETWORK", "Network broadcast received");
                updateState(readNetworkState());
            }
        }
    }

    /**
     * Reads four flags. A null active NetworkInfo yields connected=false and notRoaming=false.
     * Only validated drives listener callbacks, but all four count toward change detection in
     * updateState.
     */
    private NetworkState readNetworkState() {
        boolean connected;
        boolean validated;
        boolean metered;
        boolean notRoaming;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            connected = true;
        } else {
            connected = false;
        }
        validated = hasValidatedCapability();

        metered = ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
        if (networkInfo != null && !networkInfo.isRoaming()) {
            notRoaming = true;
        } else {
            notRoaming = false;
        }
        return new NetworkState(connected, validated, metered, notRoaming);
    }

    /**
     * Below API 23, validated is always false, so every listener is told it is disconnected. Any
     * Throwable while querying capabilities is logged and also treated as not validated.
     */
    private boolean hasValidatedCapability() {
        // Always return false for api under 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                return false;
            }
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable e) {
            Logger.error("UTILITY-NETWORK", "Received exception while getting network capabilities");
        }
        return false;
    }

    /**
     * Runs on the system callback or receiver thread. For example, a move from [Connected=true
     * Validated=false ...] to [Connected=true Validated=true ...] differs, so every listener with
     * a handler gets a posted notification, while a repeat of the same flags returns early.
     */
    private void updateState(NetworkState state) {
        synchronized (lock) {
            if (currentState == state || (currentState != null && currentState.equals(state))) {
                return;
            }
            currentState = state;

            // This is a read-only view over listeners, not a copy; iteration is consistent because
            // lock is held.
            Map<ConnectivityListener, Handler> snapshot = Collections.unmodifiableMap(listeners);
            for (ConnectivityListener listener : snapshot.keySet()) {
                Handler handler = snapshot.get(listener);
                if (handler == null) {
                    Logger.debug("UTILITY-NETWORK", "Handler is null for listener:" + listener.toString());
                    continue;
                }
                Logger.debug("UTILITY-NETWORK", "Sending callback to listener: " + listener.toString());
                notifyListener(listener, handler);
            }
        }
    }

    /**
     * Reads the state synchronously on the caller's thread and does not touch currentState or
     * listeners.
     */
    boolean isConnected() {
        boolean connected = readNetworkState().isValidated();
        Logger.debug("UTILITY-NETWORK", connected ? "Device is connected" : "Device is NOT connected");
        return connected;
    }

    /**
     * A null listener or looper is logged and ignored. The first listener seeds currentState and
     * registers the system listener. Every added listener, first or not, is posted its initial
     * connected or disconnected callback at once.
     */
    void addListener(ConnectivityListener listener, Looper looper) {
        if (listener == null) {
            Logger.error("UTILITY-NETWORK", "Listener cannot be null");
            return;
        }
        if (looper == null) {
            Logger.error("UTILITY-NETWORK", "Looper cannot be null");
            return;
        }

        synchronized (lock) {
            Handler handler = new Handler(looper);
            listeners.put(listener, handler);
            // A size of 1 after put means this is the first listener. Seeding currentState before
            // registering means an immediate system callback with the same flags is dropped as
            // unchanged.
            if (listeners.size() == 1) {
                currentState = readNetworkState();
                Logger.debug("UTILITY-NETWORK", String.format("%s: initial state = %s", getClass().getSimpleName(), currentState));
                registerNetworkListener();
            }
            notifyListener(listener, handler); // provides initial state
        }
    }

    /**
     * When the last listener leaves, the system listener is unregistered. currentState is kept,
     * and a later first addListener reseeds it.
     */
    void removeListener(ConnectivityListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                unregisterNetworkListener();
            }
        }
    }

    /**
     * Fields are set only in the constructor. equals compares all four flags, so a change in
     * metered or roaming alone also triggers notifications.
     */
    private static class NetworkState {
        private boolean connected;
        private boolean validated;
        private boolean metered;
        private boolean notRoaming;
        private NetworkState(boolean connected, boolean validated, boolean metered, boolean notRoaming) {
            this.connected = connected;
            this.validated = validated;
            this.metered = metered;
            this.notRoaming = notRoaming;
        }

        private boolean isValidated() {
            return validated;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            NetworkState networkState = (NetworkState) o;
            return connected == networkState.connected &&
                    validated == networkState.validated &&
                    metered == networkState.metered &&
                    notRoaming == networkState.notRoaming;
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("[ Connected=%b Validated=%b Metered=%b NotRoaming=%b ]",
                    connected,
                    validated,
                    metered,
                    notRoaming);
        }
    }
}
