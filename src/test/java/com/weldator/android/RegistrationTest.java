package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backendstub.BackendStub;

/**
 * Registration of the module, the later sync of its settings, a key the backend refuses or whose client app is
 * another app's, and module credentials the backend no longer knows.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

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
    public void enableRegistersTheModuleAndTellsTheHostItsId() throws Exception {
        final List<String> ids = new ArrayList<>();
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.addDeviceIdListener(ids::add);
        weldaTor.setPushToken("push-token-0");
        weldaTor.enable();

        TestHost.await("the host told the module id", () -> !ids.isEmpty());
        JsonObject module = backend.modules().get(0);
        String id = module.get("id").getAsString();
        assertEquals(List.of(id), ids);
        // the token saved before registration went with it
        assertEquals("push-token-0", value(backend.posted("/v2/modules").get(0), "configuration", "push", "token"));
        assertTrue(PreferenceStore.getString("com.weldator.me-module").contains(id));
        assertTrue(PreferenceStore.getString("com.weldator.me-client").contains("secret"));
    }

    @Test
    public void labelPushTokenAndAdvertisingIdReachTheBackendAsPatches() throws Exception {
        TestHost.metaData("com.weldator.disable_aaid_submission", true);
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        final String id = backend.modules().get(0).get("id").getAsString();
        TestHost.await("the advertising id withheld", () -> "".equals(value(backend.module(id), "device", "osProvidedId")));

        weldaTor.setLabel("fleet-7");
        weldaTor.setPushToken("push-token-1");
        TestHost.await("label and token patched", () ->
                "fleet-7".equals(value(backend.module(id), "configuration", "label"))
                && "push-token-1".equals(value(backend.module(id), "configuration", "push", "token")));
    }

    @Test
    public void aKeyTheBackendRefusesIsReportedInvalidAndStopsTheLibrary() throws Exception {
        TestHost.metaData("com.weldator.mobile_key", Base64.encodeToString("other-client:secret".getBytes(), Base64.NO_WRAP));
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.enable();
        assertTrue(weldaTor.service.isRunning());

        // the library gives up on the key one second after the refusal
        TestHost.await("the library stopped", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return !weldaTor.service.isRunning();
        });
        assertTrue(logged("The Mobile Key you provided is invalid"));
        assertEquals(MobileKeyManager.MobileKeyStatus.INVALID, new MobileKeyManager(TestHost.app()).getStatus());
        assertTrue(backend.modules().isEmpty());
    }

    @Test
    public void aClientAppOfAnotherSignatureOrPackageMakesTheKeyInvalid() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        backendFor(TestHost.app().getPackageName(), "00:11:22:33");
        weldaTor.enable();
        assertTrue(weldaTor.service.isRunning());
        TestHost.await("the library stopped", () -> !weldaTor.service.isRunning());
        assertTrue(logged("The fingerprint of this app is different than the one configured on WeldaTor Project."));

        backendFor("com.example.other", TestHost.FINGERPRINT);
        weldaTor.enable();
        assertTrue(weldaTor.service.isRunning());
        TestHost.await("the library stopped again", () -> !weldaTor.service.isRunning());
        assertTrue(logged("The package name of this app is different than the one configured on WeldaTor Project."));
        assertTrue(backend.modules().isEmpty());
    }

    /** The backend stand-in started again, on its port, for the key with another client app. */
    private void backendFor(String packageName, String fingerprint) {
        backend.stop();
        backend = TestHost.backend = BackendStub.start(backend.port(), TestHost.MOBILE_KEY, packageName, fingerprint);
    }

    @Test
    public void refusedModuleCredentialsLeadToANewRegistration() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        final String first = backend.modules().get(0).get("id").getAsString();

        // the backend forgets the module's credentials; the next call with them is refused
        backend.revokeModuleCredentials(first);
        weldaTor.setLabel("fleet-7");
        TestHost.await("the restart timer set", () -> timer(MessageKeys.START_MAIN_MODULE) != null);
        new GUTimerReceiver().onReceive(TestHost.app(), timer(MessageKeys.START_MAIN_MODULE));

        TestHost.await("a new module registered and stored", () -> backend.modules().size() == 2
                && String.valueOf(PreferenceStore.getString("com.weldator.me-module"))
                        .contains(backend.modules().get(1).get("id").getAsString()));
    }

    /** The intent of the alarm set for the timer, or null. */
    private static Intent timer(MessageKeys key) {
        AlarmManager alarms = TestHost.app().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Bundle data = intent.getBundleExtra("data");
            if (data != null && key.name().equals(data.getString(MessageKeys.MessageKey.TYPE.toString()))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aServerErrorOnTheClientAppIsRetried() throws Exception {
        TestHost.answerOnce("/v2/client-app", 500, "application/json", "{}");
        enableAndAwaitTheRetriedRegistration();
    }

    @Test
    public void anUnreadableTokenRefusalIsRetried() throws Exception {
        TestHost.answerOnce("/oauth2/token", 400, "text/html", "<html><body>Bad Request</body></html>");
        enableAndAwaitTheRetriedRegistration();
    }

    /** Enables, fires the client app's retry timer a minute later, and waits for the module to register. */
    private void enableAndAwaitTheRetriedRegistration() throws Exception {
        WeldaTor.getInstance(TestHost.app()).enable();
        TestHost.await("the client app asked for again later", () -> timer(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP) != null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        new GUTimerReceiver().onReceive(TestHost.app(), timer(MessageKeys.ELAPSED_TIMER_GET_CLIENT_APP));
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && message.equals(item.msg)) return true;
        }
        return false;
    }

    /** The string at the path in the object, or null. */
    private static String value(JsonObject o, String... path) {
        JsonElement e = o;
        for (String key : path) {
            e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(key) : null;
        }
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
