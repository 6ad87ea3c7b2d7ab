package com.weldator.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Listener classes the host registers by class: one that is removed is no longer called. */
@RunWith(RobolectricTestRunner.class)
public class CallbackRegistryTest {

    public static class HostTrackingListener implements WeldaTor.ITrackingListener {
        static final List<WeldaTor.Location> received = new CopyOnWriteArrayList<>();

        @Override
        public void onNewPositionUpdate(Context context, WeldaTor.Location location) {
            received.add(location);
        }
    }

    @Before
    public void setUp() throws Exception {
        HostTrackingListener.received.clear();
        TestHost.install();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    @Test
    public void removedTrackingListenerIsNoLongerCalled() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        assertTrue(weldaTor.addTrackingListener(HostTrackingListener.class));
        assertTrue(weldaTor.removeTrackingListener(HostTrackingListener.class));

        Location location = new Location("fused");
        location.setLatitude(45.0);
        location.setLongitude(9.0);
        weldaTor.service.mainModule.geofenceSync.onPositionUpdate(
                new Position.PositionFactory(weldaTor.service.loadConsentMap()).fromLocation(location));
        assertTrue(HostTrackingListener.received.isEmpty());
    }
}
