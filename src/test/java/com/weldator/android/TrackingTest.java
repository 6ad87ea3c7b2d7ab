package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backendstub.BackendStub;

/** Tracking: fused fixes from Play services reach the backend, the host's tracking listener and its own endpoint. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /** The host's tracking listener class; the library instantiates it by name. */
    public static class HostTrackingListener implements WeldaTor.ITrackingListener {
        static final List<WeldaTor.Location> received = new CopyOnWriteArrayList<>();

        @Override
        public void onNewPositionUpdate(Context context, WeldaTor.Location location) {
            received.add(location);
        }
    }

    private BackendStub backend;
    private WeldaTor weldaTor;
    private String moduleId;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        HostTrackingListener.received.clear();
        backend = TestHost.install();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        weldaTor = WeldaTor.getInstance(TestHost.app());
        TestHost.acceptAllConsents(weldaTor);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    @Test
    public void deliveredPositionsAreUploadedConfirmedAndReachTheListener() throws Exception {
        moduleId = TestHost.enableAndAwaitDeviceId(weldaTor);
        assertTrue(weldaTor.addTrackingListener(HostTrackingListener.class));
        long now = System.currentTimeMillis();

        TestHost.deliver(45.0, 9.0, 10, now - 600_000);
        TestHost.await("the position posted", () -> backend.positions(moduleId).size() == 1);
        JsonObject pushed = backend.positions(moduleId).get(0);
        assertEquals(45.0, pushed.get("lat").getAsDouble(), 1e-6);
        TestHost.await("the listener told of the push", () -> HostTrackingListener.received.size() == 1);
        assertEquals(45.0, HostTrackingListener.received.get(0).getLatitude(), 1e-6);

        // ten minutes later, still at the same place: the visit is confirmed
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        TestHost.deliver(45.0, 9.0, 10, now);
        final String positionId = pushed.get("id").getAsString();
        TestHost.await("the confirmation patched", () -> {
            for (BackendStub.Exchange e : backend.requests()) {
                if (e.method().equals("PATCH") && e.path().endsWith("/positions/" + positionId) && e.status() == 200) return true;
            }
            return false;
        });
        TestHost.await("the listener told of the confirmation", () -> HostTrackingListener.received.size() == 2);
        // the confirmed visit keeps its coordinates
        for (JsonObject held : backend.positions(moduleId)) {
            assertEquals(45.0, held.get("lat").getAsDouble(), 1e-6);
            assertEquals(9.0, held.get("lng").getAsDouble(), 1e-6);
        }
    }

    @Test
    public void customEndpointGetsACopyOfEachPushedPosition() throws Exception {
        moduleId = TestHost.enableAndAwaitDeviceId(weldaTor);
        final List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            bodies.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        host.start();
        try {
            weldaTor.setCustomEndpoint(new WeldaTor.CustomEndpoint("http://127.0.0.1:" + host.getAddress().getPort() + "/",
                    "host/positions", true, null, null, null));
            long now = System.currentTimeMillis();
            for (int i = 0; i < 3; i++) {
                TestHost.deliver(45.0 + i / 10.0, 9.0, 10, now - (2 - i) * 600_000);
                ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
                final int pushes = i + 1;
                TestHost.await("push " + pushes + " at the host's endpoint", () -> bodies.size() == pushes);
            }
            // each position once
            List<String> latitudes = new ArrayList<>();
            for (String body : bodies) {
                assertTrue(body, body.startsWith("/host/positions "));
                Matcher latitude = Pattern.compile("\"latitude\":([0-9.]+)").matcher(body);
                while (latitude.find()) latitudes.add(latitude.group(1));
            }
            assertEquals(List.of("45.0", "45.1", "45.2"), latitudes);
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void aRestartWhileAPushWaitsStillPushesToTheHostsEndpoint() throws Exception {
        moduleId = TestHost.enableAndAwaitDeviceId(weldaTor);
        final List<String> bodies = new CopyOnWriteArrayList<>();
        final CountDownLatch answer = new CountDownLatch(1);
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.setExecutor(Executors.newCachedThreadPool());
        host.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        host.start();
        try {
            weldaTor.setCustomEndpoint(new WeldaTor.CustomEndpoint("http://127.0.0.1:" + host.getAddress().getPort() + "/",
                    "host/positions", true, null, null, null));
            long now = System.currentTimeMillis();
            TestHost.deliver(45.0, 9.0, 10, now - 1_200_000);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
            TestHost.await("the first push at the host's endpoint", () -> bodies.size() == 1);
            // the host has not answered yet, so the next position's push waits
            TestHost.deliver(45.1, 9.0, 10, now - 600_000);
            TestHost.await("the second push waiting", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("already pushing")));

            weldaTor.disable();
            answer.countDown();
            TestHost.enableAndAwaitDeviceId(weldaTor);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
            TestHost.deliver(45.2, 9.0, 10, now);
            TestHost.await("the position after the restart at the host's endpoint", () -> bodies.stream().anyMatch(body -> body.contains("45.2")));
        } finally {
            answer.countDown();
            host.stop(0);
        }
    }

    @Test
    public void theHostsTrackingProfileIsTrackedWithAndReported() throws Exception {
        weldaTor.setTrackingProfile(new WeldaTor.TrackingProfile.Builder().setGranularity(700)
                .setGpsUsage(WeldaTor.TrackingProfile.GpsUsage.HIGH).create());
        moduleId = TestHost.enableAndAwaitDeviceId(weldaTor);
        assertEquals(700, weldaTor.service.mainModule.activityStore.getGranularity());
        JsonObject tracking = backend.module(moduleId).getAsJsonObject("configuration").getAsJsonObject("tracking");
        assertEquals(700, tracking.get("granularity").getAsInt());
        assertEquals("HIGH", tracking.get("gpsUsage").getAsString());
    }

    @Test
    public void aPositionThatTheFiltersDropIsNotUploaded() throws Exception {
        moduleId = TestHost.enableAndAwaitDeviceId(weldaTor);
        long now = System.currentTimeMillis();
        // a GPS-tagged fix 400 m inaccurate is VERY_BAD
        TestHost.deliver(46.0, 10.0, 400, now - 5_000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        TestHost.deliver(45.0, 9.0, 10, now);
        TestHost.await("the good position posted", () -> backend.positions(moduleId).size() == 1);
        assertEquals(45.0, backend.positions(moduleId).get(0).get("lat").getAsDouble(), 1e-6);
    }
}
