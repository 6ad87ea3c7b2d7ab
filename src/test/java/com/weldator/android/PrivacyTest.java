package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backendstub.BackendStub;

/** The privacy policy screen: the user's choice is stored, goes into the module's configuration and is reported. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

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

    /** The host shows the policy from its Activity; Android starts the library's screen. */
    private static PrivacyPolicyActivity openPrivacyPolicy(WeldaTor weldaTor) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        weldaTor.showPrivacyPolicy(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
    }

    /** The host's tracking listener: it hears of each position whether or not it is uploaded. */
    public static class HostTrackingListener implements WeldaTor.ITrackingListener {
        static final AtomicInteger heard = new AtomicInteger();

        @Override
        public void onNewPositionUpdate(Context context, WeldaTor.Location location) {
            heard.incrementAndGet();
        }
    }

    @Test
    public void positionsWaitForConsent() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HostTrackingListener.heard.set(0);
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.addTrackingListener(HostTrackingListener.class);
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        final String moduleId = backend.modules().get(0).get("id").getAsString();

        long now = System.currentTimeMillis();
        TestHost.deliver(45.0, 9.0, 10, now - 600_000);
        TestHost.await("the position handled", () -> HostTrackingListener.heard.get() == 1);
        assertTrue("no consent, no upload", backend.positions(moduleId).isEmpty());

        openPrivacyPolicy(weldaTor).findViewById(R.id.privacy_policy_view).findViewById(R.id.ok_button).performClick();
        TestHost.await("the consents stored", () -> weldaTor.service.loadConsentMap().containsValue(true));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        TestHost.deliver(45.1, 9.1, 10, now);
        TestHost.await("both positions uploaded", () -> backend.positions(moduleId).size() == 2);
    }

    @Test
    public void acceptingThePolicyStoresAndSendsTheConsents() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        final String moduleId = backend.modules().get(0).get("id").getAsString();
        assertEquals(Boolean.FALSE, weldaTor.service.loadConsentMap().containsValue(true));

        PrivacyPolicyActivity screen = openPrivacyPolicy(weldaTor);

        // the privacy view with the library's texts; the consents view with one row per consent
        TextView title = screen.findViewById(R.id.privacy_policy_view).findViewById(R.id.title);
        assertEquals(screen.getString(R.string.privacy_policy_default_title), title.getText().toString());
        TextView accept = screen.findViewById(R.id.privacy_policy_view).findViewById(R.id.ok_button);
        assertEquals(screen.getString(R.string.privacy_policy_default_accept_button), accept.getText().toString());
        LinearLayout rows = screen.findViewById(R.id.consent_row_container);
        assertEquals(WeldaTor.ConsentItem.values().length, rows.getChildCount());

        accept.performClick();
        assertTrue(screen.isFinishing());
        TestHost.await("the consents stored", () -> weldaTor.service.loadConsentMap().containsValue(true)
                && !weldaTor.service.loadConsentMap().containsValue(false));
        TestHost.await("the consents in the module's configuration", () -> {
            JsonObject module = backend.module(moduleId);
            JsonObject consents = module.getAsJsonObject("configuration").getAsJsonObject("tracking").getAsJsonObject("consentMap");
            return consents != null && consents.get("analysis").getAsBoolean() && consents.get("customizationAndAdTargeting").getAsBoolean();
        });
        TestHost.await("the user's actions reported", () -> backend.posted("/v2/analytics/consent_actions").size() == 1);
        JsonObject report = backend.posted("/v2/analytics/consent_actions").get(0);
        JsonObject view = report.getAsJsonArray("views").get(0).getAsJsonObject();
        assertEquals(0, view.get("id").getAsInt());
        assertEquals(3, view.getAsJsonArray("actions").get(0).getAsJsonObject().get("id").getAsInt());
    }
}
