package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

/**
 * It is called when a timer expires.
 * The alarm data is forwarded to the service handler only if the alarm carries the current session nonce.
 */
public class GUTimerReceiver extends android.content.BroadcastReceiver {
    static final String LOG_TAG = "TIMER";
    static final String DATA_KEY = "data";
    static final String SESSION_NONCE = "nonce";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Preferences and log flags are loaded before logging, since an alarm can be the first
        // code run in the process.
        PreferenceStore.setContext(context.getApplicationContext());
        PermissionUtils.loadLogFlags(context);
        Logger.debug(LOG_TAG, "New timer expired");

        WeldaTorService weldaTorService = WeldaTorService.getInstance(context);
        // check if service is working, if not start the service before using this broadcast
        // receiver
        if (!weldaTorService.isRunning()) {
            Logger.debug(LOG_TAG, "Service not running. Starting...");

            // When the service has to be started, this alarm's data is not forwarded.
            boolean res = weldaTorService.start();
            Logger.debug(LOG_TAG, (res == true) ? "Service started" : "Service NOT started");
        } else {
            Bundle extras = intent.getExtras();

            // first validation of this call:
            // is the extra bundle null?
            if (extras == null) {
                Logger.error(LOG_TAG, "received ALARM with no extra");
                return;
            }
            // second validation of this call:
            // nonce exist inside extra bundle?
            Object nonce = extras.get(SESSION_NONCE);
            if (nonce == null) {
                Logger.error(LOG_TAG, "received ALARM with no NONCE key");
                return;
            }
            // third validation of this call:
            // it is the correct type?
            if (nonce.getClass() != Double.class) {
                Logger.error(LOG_TAG, "received ALARM with NONCE field different than Double");
                return;
            }

            // fourth validation of this call:
            // it is the current session nonce of the alarms?
            if (extras.getDouble(SESSION_NONCE) != weldaTorService.getRandomSeed()) {
                Logger.warning(LOG_TAG, String.format(
                        "received ALARM with NONCE value different than current session's: %s, %s",
                        extras.getDouble(SESSION_NONCE),
                        weldaTorService.getRandomSeed()
                ));
                return;
            }

            // fifth validation of this call:
            // do data key is inside extra bundle?
            Bundle data = extras.getBundle(DATA_KEY);
            if (data == null) {
                Logger.error(LOG_TAG, "received ALARM with null data");
                return;
            }

            Logger.info(LOG_TAG, "message content: " + BundleDumper.bundleToString(data));

            // The message comes from the service handler's pool and carries the alarm's data
            // bundle as its payload.
            Message msg = weldaTorService.getHandler().obtainMessage();

            // setting inside the message a special label to differentiate messages internal
            // generated from external messages
            data.putBoolean(MessageKeys.MessageKey.LOCAL.toString(), true);
            // fill the message data section with the packaged bundle
            msg.setData(data);
            // send the message to the handler
            weldaTorService.getHandler().sendMessage(msg);
            Logger.info(LOG_TAG, "message sent to handler, message type:" + data.get(MessageKeys.MessageKey.TYPE.name()));
        }
    }
}
