package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backendstub.BackendStub;

/** The start: enable() and disable(), a start that its own checks refuse, boot, and timer messages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        backend = TestHost.install();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    @Test
    public void enableStartsTheServiceAndDisableStopsIt() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.enable();
        final WeldaTorService service = weldaTor.service;
        assertTrue(service.isRunning());
        TestHost.await("the module registered at the backend", () -> backend.modules().size() == 1);

        weldaTor.disable();
        assertFalse(service.isRunning());
        assertFalse(service.isSdkActive());
    }

    @Test
    public void aRestartLeavesEachPartStartedOnce() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingTest.HostTrackingListener.received.clear();
        GeoFenceTest.HostGeoFenceListener.calls.clear();
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        TestHost.acceptAllConsents(weldaTor);
        TestHost.enableAndAwaitDeviceId(weldaTor);
        for (int restart = 0; restart < 2; restart++) {
            weldaTor.disable();
            TestHost.enableAndAwaitDeviceId(weldaTor);
        }
        weldaTor.addTrackingListener(TrackingTest.HostTrackingListener.class);
        weldaTor.addGeoFence(new WeldaTor.GeoFence(new WeldaTor.GeoPoint(45.0, 9.0), 100, GeoFenceTest.HostGeoFenceListener.class, null));

        TestHost.deliver(45.0, 9.0, 10, System.currentTimeMillis());
        TestHost.await("the fix at the listeners", () -> !TrackingTest.HostTrackingListener.received.isEmpty()
                && !GeoFenceTest.HostGeoFenceListener.calls.isEmpty());
        TestHost.settle();
        assertEquals(1, TrackingTest.HostTrackingListener.received.size());
        assertEquals(1, GeoFenceTest.HostGeoFenceListener.calls.size());
        // and the geofence engine handled it on its one thread
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("GeoFenceManager")).count());
    }

    @Test
    public void startWithoutMobileKeyIsRefusedAndSaysWhy() throws Exception {
        TestHost.metaData("com.weldator.mobile_key", null);
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.enable();
        assertFalse(weldaTor.service.isRunning());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.type >= Log.WARN && item.msg.contains("mobile_key");
        }
        assertTrue("the refusal names the missing key", logged);
        assertTrue(backend.requests().isEmpty());
    }

    @Test
    public void bootStartsAnEnabledLibrary() throws Exception {
        WeldaTor.getInstance(TestHost.app()).enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        // the process dies; the device boots again
        TestHost.uninstall();
        backend = TestHost.install();
        new GUBootEventReceiver().onReceive(TestHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(WeldaTorService.getInstance(TestHost.app()).isRunning());
    }

    @Test
    public void timerMessageReachesItsHandler() throws Exception {
        WeldaTorService service = WeldaTor.getInstance(TestHost.app()).service;
        WeldaTor.getInstance(TestHost.app()).enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        final String moduleId = backend.modules().get(0).get("id").getAsString();
        final int before = backend.requests().size();

        new TimerScheduler(service).send(MessageKeys.ELAPSED_TIMER_GET_MODULE, 0, new Bundle());
        List<Intent> sent = shadowOf(TestHost.app()).getBroadcastIntents();
        Intent timer = sent.get(sent.size() - 1);
        assertEquals(GUTimerReceiver.class.getName(), timer.getComponent().getClassName());
        new GUTimerReceiver().onReceive(TestHost.app(), timer);

        TestHost.await("GET modules/{id} sent by the handler", () -> {
            for (BackendStub.Exchange e : backend.requests().subList(before, backend.requests().size())) {
                if (e.method().equals("GET") && e.path().endsWith("/modules/" + moduleId)) return true;
            }
            return false;
        });
    }
}
