package com.weldator.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.location.Location;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.LocationResult;

import com.sun.net.httpserver.HttpServer;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import backendstub.BackendStub;

/**
 * The host app's side of the tests: its manifest meta-data (the mobile key, the backend setting), the backend
 * stand-in, and fresh library singletons for each test.
 */
final class TestHost {

    static final String MOBILE_KEY = Base64.encodeToString("test-client:test-secret".getBytes(), Base64.NO_WRAP);

    /** The SHA-1 of the app's signature below, as the backend holds it for the key's client app. */
    static final String FINGERPRINT = "0C:A2:EA:DB:52:9A:C2:E6:3A:BF:9B:4A:E3:DF:8E:E1:21:F1:05:47";

    static BackendStub backend;
    private static HttpServer proxy;

    /** The library's own handler threads. */
    private static final Set<String> LIBRARY_THREADS = new HashSet<>(Arrays.asList("WeldaTorService", "CustomUploader",
            "Trigger-Manager-Thread", "GeoFenceManager", "PositionUpdatesCallbackManager", "LOI-Manager-Thread",
            "Tag-Manager-Thread"));

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts a meta-data entry into the host app's manifest. */
    static void metaData(String key, Object value) {
        ApplicationInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        if (value == null) {
            info.metaData.remove(key);
        } else if (value instanceof Boolean) {
            info.metaData.putBoolean(key, (Boolean) value);
        } else {
            info.metaData.putString(key, (String) value);
        }
    }

    /** A host app with the library's manifest entries, a mobile key and the backend stand-in on this machine. */
    static BackendStub install() throws Exception {
        backend = BackendStub.start(0, MOBILE_KEY, app().getPackageName(), FINGERPRINT);
        metaData("com.weldator.mobile_key", MOBILE_KEY);
        metaData("com.weldator.backend_url", backend.baseUrl());
        metaData("com.weldator.log", true);
        // Android names the app's process after its package; Robolectric leaves that unset when the manifest holds
        // application meta-data (Play services' version), and WorkManager then runs no work
        app().getApplicationInfo().processName = app().getPackageName();
        // an installed app is signed
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        // a validated network, as a device on Wi-Fi has
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // the device has been on for a day
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // the process starts: Android creates the manifest's providers (androidx.startup: WorkManager, lifecycle)
        Robolectric.setupContentProvider(InitializationProvider.class, app().getPackageName() + ".androidx-startup");
        return backend;
    }

    /**
     * The backend fails once: the library is pointed at a proxy that answers the first request to the path itself,
     * with the status and body given, and hands every other request on to the backend stand-in.
     */
    static void answerOnce(String path, int status, String contentType, String body) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        boolean[] answered = new boolean[1];
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] out;
            if (!answered[0] && exchange.getRequestURI().getPath().equals(path)) {
                answered[0] = true;
                exchange.getResponseHeaders().set("Content-Type", contentType);
                out = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, out.length);
            } else {
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend.baseUrl().replaceAll("/$", "")
                        + exchange.getRequestURI())).method(exchange.getRequestMethod(),
                        HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
                exchange.getRequestHeaders().forEach((name, values) -> {
                    if (!Set.of("connection", "content-length", "host", "expect", "upgrade").contains(name.toLowerCase())) {
                        request.header(name, values.get(0));
                    }
                });
                try {
                    HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                    out = response.body();
                    response.headers().firstValue("Content-Type").ifPresent(type -> exchange.getResponseHeaders().set("Content-Type", type));
                    exchange.sendResponseHeaders(response.statusCode(), out.length == 0 ? -1 : out.length);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (out.length > 0) {
                exchange.getResponseBody().write(out);
            }
            exchange.close();
        });
        proxy.start();
        metaData("com.weldator.backend_url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
    }

    /**
     * The process ends: the library's work so far is let finish (none of it may run on into the next test), the
     * library is stopped, its threads end and its singletons are forgotten, so that the next test starts as a new
     * process does.
     */
    static void uninstall() throws Exception {
        settle();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        if (workManager != null) {
            workManager.cancelAllWork().getResult().get();
        }
        WeldaTorService service = (WeldaTorService) staticField(WeldaTorService.class, "instance").get(null);
        if (service != null) {
            service.stop();
        }
        settle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && LIBRARY_THREADS.contains(thread.getName())) {
                ((HandlerThread) thread).quit();
            }
        }
        staticField(WeldaTorService.class, "instance").set(null, null);
        staticField(WeldaTor.class, "instance").set(null, null);
        staticField(PrivacyPolicyController.class, "instance").set(null, null);
        CrashLogManager.uploadInProgress.set(false);
        CrashLogManager.listenerRegistered = false;
        staticField(androidx.startup.AppInitializer.class, "sInstance").set(null, null);
        staticField(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        if (backend != null) {
            backend.stop();
            backend = null;
        }
        if (proxy != null) {
            proxy.stop(0);
            proxy = null;
        }
    }

    /**
     * What Play services sends to the library's receiver: a fused fix taken at the given time, stamped with the
     * elapsed time since boot that the device had then.
     */
    static void deliver(double lat, double lng, float accuracy, long time) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - (System.currentTimeMillis() - time) * 1_000_000L);
        Intent intent = new Intent(app(), LocationUpdatesBroadcastReceiver.class);
        intent.setAction("com.weldator.android.locationUpdatesPendingIntent.action.PROCESS_HIGH_ACCURACY_UPDATES");
        SafeParcelableSerializer.serializeToIntentExtra(LocationResult.create(Collections.singletonList(location)),
                intent, "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES");
        new LocationUpdatesBroadcastReceiver().onReceive(app(), intent);
    }

    /** Lets the main looper and the library's threads finish what they were handed (positions go from thread to thread). */
    static void settle() {
        for (int round = 0; round < 5; round++) {
            ShadowLooper.idleMainLooper();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.isAlive() && ((HandlerThread) thread).getLooper() != null) {
                    try {
                        shadowOf(((HandlerThread) thread).getLooper()).idle();
                    } catch (RuntimeException quit) {
                        // nothing left to wait for there
                    }
                }
            }
        }
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The user has accepted the privacy policy: every consent given. */
    static void acceptAllConsents(WeldaTor weldaTor) {
        ConsentMap consents = ConsentMap.parse(null);
        consents.setAll(true);
        weldaTor.service.saveConsentMap(consents);
    }

    /**
     * Enables the library and waits until it has its device id, i.e. it is registered and its modules run.
     * A restart knows its id before its thread starts the modules, so that thread is let run too.
     */
    static String enableAndAwaitDeviceId(WeldaTor weldaTor) throws Exception {
        final String[] deviceId = new String[1];
        weldaTor.addDeviceIdListener(id -> deviceId[0] = id);
        weldaTor.enable();
        await("the device id", () -> deviceId[0] != null);
        settle();
        return deviceId[0];
    }

    /** Lets the main looper and the library's own threads run until the condition holds, or fails after 10 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
