/*
 * Gets the Application object by binding to its own Starter service, then passes it to
 * WeldaTorService.getInstance(context).onStart. getApp binds through the application context with
 * BIND_AUTO_CREATE, so the service is created if needed. The connection callback casts the
 * returned binder to StarterBinder, reads the application, hands it on and unbinds at once. The
 * result arrives asynchronously in that callback, not when start returns.
 */
package com.weldator.android;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class Starter extends Service {

    private static final String TAG = Starter.class.getSimpleName();

    private interface ApplicationReceiver {
        void onApplication(Application application);
    }

    static void start(final Context context) {
        Logger.debug(TAG, "Called start()");

        getApp(context, new ApplicationReceiver() {
            @Override
            public void onApplication(Application application) {
                Logger.debug(TAG, "Called onReceive()");
                WeldaTorService.getInstance(context).onStart(application);
            }
        });

    }

    private static void getApp(final Context context, final ApplicationReceiver receiver) {
        Logger.debug(TAG, "Called getApp()");

        final Context applicationContext = context.getApplicationContext();
        final Intent serviceIntent = new Intent(context, Starter.class);

        applicationContext.bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "Called onServiceConnected()");
                // The cast relies on onBind returning a StarterBinder and on the binder arriving
                // as that same local object.
                StarterBinder binder = (StarterBinder) service;
                receiver.onApplication(binder.getApplication());
                // Unbinding right after the hand-off drops this connection, so the auto-created
                // service can be destroyed once no client is bound.
                applicationContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new StarterBinder();
    }

    private class StarterBinder extends Binder {

        /**
         * Keeps the enclosing service so that getApplication can read it from the binder handed to
         * the client.
         */
        final Starter owner;

        private StarterBinder() {
            super();
            this.owner = Starter.this;
        }

        public Application getApplication() {
            return owner.getApplication();
        }
    }

}
