package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backendstub.BackendStub;

/** One-shot detection from the device's location providers, and the location history from the backend. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

    private BackendStub backend;
    private WeldaTor weldaTor;
    private String moduleId;
    private ShadowLocationManager locationManager;
    private final List<Location> listened = new CopyOnWriteArrayList<>();
    private final AtomicReference<Location> finalLocation = new AtomicReference<>();
    private final AtomicReference<WeldaTor.RequestResult> error = new AtomicReference<>();

    private final WeldaTor.ILocationListener locationListener = new WeldaTor.ILocationListener() {
        @Override
        public void onLocationListened(Location location) {
            listened.add(location);
        }

        @Override
        public void onFinalLocationListened(Location location) {
            finalLocation.set(location);
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        backend = TestHost.install();
        locationManager = shadowOf(TestHost.app().getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        weldaTor = WeldaTor.getInstance(TestHost.app());
        moduleId = TestHost.enableAndAwaitDeviceId(weldaTor);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    private static Location gpsFix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void detectPositionDeliversEachFixAndTheBestOne() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        weldaTor.detectPosition(50, locationListener, error::set);
        TestHost.await("the GPS listener registered",
                () -> !locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        locationManager.simulateLocation(gpsFix(45.0, 9.0, 30));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        locationManager.simulateLocation(gpsFix(45.0001, 9.0001, 8));
        TestHost.await("both fixes listened", () -> listened.size() == 2);
        // the detector waits 5 s for more GPS fixes, then hands on the most accurate one
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        TestHost.await("the final location", () -> finalLocation.get() != null);
        assertEquals(8, finalLocation.get().getAccuracy(), 0);
        assertNull(error.get());
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void detectPositionWithoutLocationPermissionReportsTheError() throws Exception {
        weldaTor.detectPosition(50, locationListener, error::set);
        TestHost.await("the error", () -> error.get() != null);
        assertEquals(WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED, error.get());
        assertTrue(listened.isEmpty());
        assertNull(finalLocation.get());
    }

    @Test
    public void getLocationsDeliversEveryPageOfTheHistory() throws Exception {
        Instant start = Instant.parse("2024-05-01T08:00:00Z");
        for (int i = 0; i < 130; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("lat", 45.0 + i / 10000.0);
            p.addProperty("lng", 9.0);
            p.addProperty("accuracy", 10);
            p.addProperty("timestamp", start.plusSeconds(60L * i).toString());
            backend.putPosition(moduleId, p);
        }
        final AtomicReference<LinkedList<WeldaTor.Location>> received = new AtomicReference<>();
        weldaTor.getLocations(Date.from(start), Date.from(start.plusSeconds(3600 * 24)), true, new WeldaTor.ILocationsReceiver() {
            @Override
            public void onSuccess(LinkedList<WeldaTor.Location> locations) {
                received.set(locations);
            }

            @Override
            public void onError() {
                throw new AssertionError("onError");
            }
        });
        TestHost.await("the locations", () -> received.get() != null);
        assertEquals(130, received.get().size());
        // descending: the newest first
        assertEquals(start.plusSeconds(60L * 129).toEpochMilli(), received.get().getFirst().getTime());
        assertEquals(45.0, received.get().getLast().getLatitude(), 1e-9);
    }
}
