package com.weldator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.InitializationProvider;

import backendstub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Starts the example host app under Robolectric against the backend stand-in and prints the library's log
 * (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // the device: the installed app is signed, and it is on a validated network
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // the process starts: Android creates the manifest's providers (androidx.startup: WorkManager, lifecycle)
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // the backend holds this app as the key's client app: its package name and the SHA-1 of its signature
        BackendStub backend = BackendStub.start(8765, "ZXhhbXBsZS1jbGllbnQ6ZXhhbXBsZS1zZWNyZXQ=", app.getPackageName(),
                "0C:A2:EA:DB:52:9A:C2:E6:3A:BF:9B:4A:E3:DF:8E:E1:21:F1:05:47");
        try {
            Robolectric.buildActivity(ExampleActivity.class).setup();
            // let the library's threads and timers run for a while
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
        } finally {
            backend.stop();
        }
    }
}
