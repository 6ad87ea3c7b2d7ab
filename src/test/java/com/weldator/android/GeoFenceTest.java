package com.weldator.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backendstub.BackendStub;

/** The host app's geofences: added and removed through the facade, checked against each tracked position. */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {

    /** The host's listener class, as a host declares it. */
    public static class HostGeoFenceListener implements WeldaTor.GeoFenceListener {
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onStatusChanged(Context context, WeldaTor.GeoFence geoFence) {
            calls.add(geoFence.getId() + ":" + geoFence.getStatus());
        }
    }

    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        HostGeoFenceListener.calls.clear();
        backend = TestHost.install();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    @Test
    public void enteringAndLeavingCallsTheHostTwiceAndARemovedFenceNever() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);

        WeldaTor.GeoFence fence = new WeldaTor.GeoFence(new WeldaTor.GeoPoint(45.0, 9.0), 100, HostGeoFenceListener.class, null);
        WeldaTor.GeoFence removed = new WeldaTor.GeoFence(new WeldaTor.GeoPoint(45.0, 9.0), 100, HostGeoFenceListener.class, null);
        weldaTor.addGeoFence(fence);
        weldaTor.addGeoFence(removed);
        weldaTor.removeGeoFence(removed.getId());

        long now = System.currentTimeMillis();
        TestHost.deliver(45.0001, 9.0, 10, now - 600_000);
        TestHost.await("the entry", () -> HostGeoFenceListener.calls.size() == 1);
        // ten minutes later, a kilometre north
        TestHost.deliver(45.01, 9.0, 10, now);
        TestHost.await("the exit", () -> HostGeoFenceListener.calls.size() == 2);

        assertEquals(Arrays.asList(fence.getId() + ":INSIDE", fence.getId() + ":OUTSIDE"), HostGeoFenceListener.calls);
    }
}
