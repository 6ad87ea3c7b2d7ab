package com.weldator.example;

import android.os.Looper;

import backendstub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the example host app under Robolectric against the backend stand-in and prints the library's log
 * (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BackendStub backend = BackendStub.start(8765, "ZXhhbXBsZS1jbGllbnQ6ZXhhbXBsZS1zZWNyZXQ=");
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
