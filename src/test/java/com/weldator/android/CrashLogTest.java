package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backendstub.BackendStub;
import backendstub.CrashLogStub;

/** Crash logs: an uncaught exception on a library thread is saved, and uploaded at the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    private BackendStub backend;
    private CrashLogStub crashLogs;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        backend = TestHost.install();
        crashLogs = CrashLogStub.start(0);
        TestHost.metaData("com.weldator.crash_log_url", "http://127.0.0.1:" + crashLogs.port() + "/");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
        crashLogs.stop();
    }

    @Test
    public void crashOnALibraryThreadIsSavedAndUploadedAtTheNextStart() throws Exception {
        WeldaTor.getInstance(TestHost.app()).enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);

        // a library task whose work throws: its thread has the crash handler
        new ThreadedTaskBase<Void>(TestHost.app()) {
            @Override
            protected Void doInBackground() {
                throw new IllegalStateException("boom");
            }
        }.execute();
        TestHost.await("the crash saved", () -> new CrashLogManager(TestHost.app()).getCrashLogFiles().size() == 1);
        assertTrue(crashLogs.uploads().isEmpty());

        // the process died; the app starts again
        TestHost.uninstall();
        backend = TestHost.install();
        WeldaTor.getInstance(TestHost.app()).enable();

        TestHost.await("the crash uploaded", () -> crashLogs.logs().size() == 1);
        JsonObject log = crashLogs.logs().get(0);
        assertTrue(log.get("fatal").getAsBoolean());
        assertEquals("java.lang.IllegalStateException", log.getAsJsonObject("exception").get("type").getAsString());
        assertEquals("boom", log.getAsJsonObject("exception").get("message").getAsString());
        TestHost.await("the sent file removed", () -> new CrashLogManager(TestHost.app()).getCrashLogFiles().isEmpty());
    }
}
