/*
 * Watches the device's default network and tells each registered listener, on that listener's own
 * Looper, whether the active network is validated. On API 24 and later a
 * ConnectivityManager.NetworkCallback reports changes; on older releases a CONNECTIVITY_ACTION
 * broadcast receiver does. Both paths build a new NetworkState snapshot and pass it to
 * updateState, which notifies listeners only when the snapshot differs from the cached one. The
 * first addListener call caches the initial state and registers the system hook, and removing the
 * last listener unregisters it. The lock guards both the listener map and the cached state.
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

class NetworkMonitor {

    /**
     * Both methods run on the Handler built from the Looper given to addListener. onConnected is
     * chosen when the active network has the validated capability, and onDisconnected otherwise.
     */
    interface NetworkListener {
        void onConnected();
        void onDisconnected();
    }

    /**
     * The constructor creates this receiver only below API 24, in place of the network callback.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, which also keeps the equals call below from
            // running on a null action.
            if(intent == null || intent.getAction() == null) {
                return;
            }

            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.debug("UTILITY-NETWORK", "Network broadcast received");
                updateState(getNetworkState());
            }

        }
    }

    /**
     * It is registered as the default network callback, so its events concern the default network.
     * Each event reads the whole state again rather than using the callback's arguments.
     */
    @RequiresApi(24)
    private class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            Logger.debug("UTILITY-NETWORK", String.format("Network capabilities changed: %s", networkCapabilities));
            updateState(getNetworkState());
        }

        @Override
        public void onLost(@NonNull Network network) {
            Logger.debug("UTILITY-NETWORK", "Network connection lost");
            updateState(getNetworkState());
        }
    }

    //PRIVATE FIELDS

    private final ConnectivityManager connectivityManager;
    /**
     * This is set only on API 24 and above; on older releases receiver is set instead, so exactly
     * one of the two is non-null.
     */
    @RequiresApi(24)
    private NetworkChangeCallback networkCallback;
    private ConnectivityReceiver receiver;
    /**
     * Maps each listener to the Handler that delivers its callbacks. Insertion order sets the
     * order of notification.
     */
    private final LinkedHashMap<NetworkListener, Handler> listeners = new LinkedHashMap<>();
    /**
     * This stays null until the first listener is added. After that it holds the snapshot captured
     * at registration or the last one that changed.
     */
    private NetworkState currentState;
    private final Object lock = new Object();
    private final Context context;

    /**
     * Snapshot of the active network. equals compares all four flags, so a change in any one of
     * them, such as metered turning false, counts as a new state even when validation has not
     * changed.
     */
    private static class NetworkState{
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
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NetworkState that = (NetworkState) o;
            return connected == that.connected &&
                    validated == that.validated &&
                    metered == that.metered &&
                    notRoaming == that.notRoaming;
        }

        @NonNull
        @Override
        public String toString() {
            return String.format("[ Connected=%b Validated=%b Metered=%b NotRoaming=%b ]",
                    connected, validated, metered, notRoaming);
        }
    }

    /**
     * The application context is kept, so the monitor does not hold a shorter-lived context.
     * Nothing is registered until a listener is added.
     */
    NetworkMonitor(@NonNull Context context) {
        this.context = context.getApplicationContext();

        connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(isNetworkCallbackSupported()) {
            networkCallback = new NetworkChangeCallback();
        } else {
            receiver = new ConnectivityReceiver();
        }

    }

    /**
     * The runnable reads the state again when it runs instead of using the snapshot that triggered
     * it, so the listener sees the state at delivery time. Several posts can therefore report the
     * same result.
     */
    private void notifyListener(final NetworkListener listener, Handler handler)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NetworkState networkState = getNetworkState();
                if (networkState.isValidated()) {
                    listener.onConnected();
                } else {
                    listener.onDisconnected();
                }
            }
        });


    }

    /**
     * A failure to register the network callback is logged and swallowed. Listeners then get no
     * change events, although addListener has still notified them once.
     */
    private void registerCallback(){
        if(isNetworkCallbackSupported()) {
            try {
                Logger.debug("UTILITY-NETWORK", "Registering network callback");
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } catch (Exception e) {
                Logger.error("UTILITY-NETWORK", "Received exception while registering network callback ");
            }
        } else {
            Logger.debug("UTILITY-NETWORK", "Registering broadcast receiver");
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Errors, such as unregistering a receiver that is not registered, are logged and swallowed.
     */
    private void unregisterCallback() {
        if(isNetworkCallbackSupported()) {
            try {
                Logger.debug("UTILITY-NETWORK", "Unregistering network callback");
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Logger.error("UTILITY-NETWORK", "Received exception while unregistering network callback");
            }
        } else {
            Logger.debug("UTILITY-NETWORK", "Unregistering broadcast receiver");
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger.error("UTILITY-NETWORK", "Received exception while unregistering network broadcast receiver");
            }
        }
    }

    /**
     * registerDefaultNetworkCallback is available from API 24 (N).
     */
    private static boolean isNetworkCallbackSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * With no active network, connected and notRoaming are both false. metered comes from the
     * compat helper, which also covers older releases.
     */
    private NetworkState getNetworkState() {
        boolean c;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if ((activeNetworkInfo != null) && activeNetworkInfo.isConnected()) {
            c = true;
        } else {
            c = false;
        }
        boolean v = hasValidatedCapability();
        boolean m = ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
        boolean r;
        if (activeNetworkInfo != null){
            r = !activeNetworkInfo.isRoaming();
        } else {
            r = false;
        }
        NetworkState state = new NetworkState(c, v, m, r);
        return state;
    }

    /**
     * Below API 23 this returns false, so isConnected and listener notifications report
     * disconnected on those releases. Any error from the capability query also yields false.
     */
    private boolean hasValidatedCapability()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        //this code calls getActiveNetwork() method, which has been added in API level 23
        try {
            Network net = connectivityManager.getActiveNetwork();
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(net);
            // getNetworkCapabilities gives null when there is no active network.
            if(nc == null) {
                return false;
            }
            return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable t) {
            Logger.error("UTILITY-NETWORK", "Received exception while getting network capabilities");
            return false;
        }
    }

    private void updateState(NetworkState newState) {

        synchronized (lock) {
            NetworkState oldState = currentState;
            if (oldState == newState) {
                return;
            }
            // The null check covers an update that arrives before any listener has set
            // currentState. An equal snapshot stops here, so listeners are not notified again.
            if (oldState != null && oldState.equals(newState)) {
                return;
            }
            currentState = newState;
            // The view is backed by listeners itself. addListener and removeListener take the same
            // lock, so the map cannot change during this loop.
            Map<NetworkListener, Handler> listenersCopy = Collections.unmodifiableMap(listeners);

            for (NetworkListener listener : listenersCopy.keySet()) {
                Handler handler = listenersCopy.get(listener);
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
     * This reports validation, not plain connectivity: a connected network that has not passed
     * validation returns false.
     */
    boolean isConnected() {
        boolean connected = getNetworkState().isValidated();
        Logger.debug("UTILITY-NETWORK", connected ? "Device is connected" : "Device is NOT connected");
        return connected;
    }

    /**
     * A null argument is logged and ignored. Adding a listener that is already present replaces
     * its Handler without registering again, because the size check fires only on the first entry.
     * Every call posts an immediate notification with the current state.
     */
    void addListener(NetworkListener listener, Looper looper) {

        if(listener == null) {
            Logger.error("UTILITY-NETWORK", "Listener cannot be null");
            return;
        }
        if(looper == null) {
            Logger.error("UTILITY-NETWORK", "Looper cannot be null");
            return;
        }

        synchronized (lock) {

            Handler handler = new Handler(looper);
            listeners.put(listener, handler);

            // The state is captured before registering, so a first callback that reports the same
            // state is dropped by updateState.
            if(listeners.size() == 1) {
                currentState = getNetworkState();
                Logger.debug("UTILITY-NETWORK", String.format("%s: initial state = %s", getClass().getSimpleName(), currentState));
                registerCallback();
            }
            this.notifyListener(listener, handler);
        }
    }

    void removeListener(NetworkListener listener)
    {
        synchronized (lock) {

            listeners.remove(listener);
            // Unregisters as soon as the map becomes empty; the next addListener then registers
            // again.
            if (listeners.isEmpty()) {
                unregisterCallback();
            }
        }
    }

}
