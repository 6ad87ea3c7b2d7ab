package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Internal BroadcastReceiver that forwards received broadcasts to the service handler.
 */
final class MessageReceiver extends BroadcastReceiver {

    private final Handler serviceHandler;

    public MessageReceiver(Handler serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    /**
     * Every broadcast goes to the service handler. An intent with no extras is sent on as an empty
     * Bundle.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("MESSAGE", "BROAD received: " + intent.toString() + " - " + intent.getAction());

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.warning("MESSAGE", "Received message with NULL data");
            extras = new Bundle();
        }

        // Marking the data non-local makes EventDispatcher require a sender id. This overwrites
        // any value the sender set.
        extras.putBoolean(MessageKeys.MessageKey.LOCAL.toString(), false);

        Message msg = serviceHandler.obtainMessage();
        msg.setData(extras);
        serviceHandler.sendMessage(msg);
    }
}
