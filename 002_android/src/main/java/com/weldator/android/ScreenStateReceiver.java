/*
 * Relays system screen-on and screen-off broadcasts to one registered listener. A caller sets the
 * listener, then registers this receiver with a context. Each matching broadcast runs onReceive,
 * which checks the intent and the listener before calling onScreenON or onScreenOFF. Unregistering
 * tolerates a receiver that is not registered.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "SCREEN-STATE-RECEIVER";

    /**
     * Only one listener is held, so a later set replaces the earlier one. While it is null, every
     * broadcast is dropped with an error log.
     */
    private OnScreenStateChangeListener onScreenStateChangeListener;

    public interface OnScreenStateChangeListener {
        void onScreenON(Context context);
        void onScreenOFF(Context context);
    }

    public void setOnScreenStateChangeListener(OnScreenStateChangeListener listener) {
        this.onScreenStateChangeListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            Logger.error(LOG_TAG, "Received null intent");
            return;
        }

        if (this.onScreenStateChangeListener == null) {
            Logger.error(LOG_TAG, "Listener is null");
            return;
        }

        // The two checks are separate ifs, but an action can equal at most one of the constants,
        // so at most one callback runs per broadcast.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Logger.debug(LOG_TAG, "Received screen OFF action, calling listener");
            this.onScreenStateChangeListener.onScreenOFF(context);
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Logger.debug(LOG_TAG, "Received screen ON action, calling listener");
            this.onScreenStateChangeListener.onScreenON(context);
        }
    }

    void registerScreenStateReceiver(Context context) {

        Logger.debug(LOG_TAG, "Registering screen state receiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // The registerReceiver overload that takes an export flag exists only from API 33
        // (TIRAMISU), so older devices use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    void unregisterScreenStateReceiver(Context context) {
        try {
            Logger.debug(LOG_TAG, "Unregistering screen state receiver");
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Logger.debug(LOG_TAG, "Called unregister receiver but receiver is not registered");
        } catch (Exception e) {
        }
    }
}
