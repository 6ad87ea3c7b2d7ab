package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Forwards every broadcast onto the handler's thread. Null extras become an empty bundle, so the
 * message still arrives and is logged there as having no type.
 */
final class MessageReceiver extends BroadcastReceiver {
    private final Handler handler;

    public MessageReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("MESSAGE", "BROAD received: " + intent.toString() + " - " + intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.warn("MESSAGE", "Received message with NULL data");
            extras = new Bundle();
        }
        // Every broadcast is tagged LOCAL=false before it reaches the handler.
        extras.putBoolean(Message2.Key.LOCAL.toString(), false);
        Message obtainMessage = this.handler.obtainMessage();
        obtainMessage.setData(extras);
        this.handler.sendMessage(obtainMessage);
    }
}
