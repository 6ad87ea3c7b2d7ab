package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import androidx.collection.ArraySet;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backendstub.BackendStub;

/** Tags and attributes: the backend's definitions and the device's visits give the host its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AttributesTest {

    /** The host's attributes listener; the library instantiates it by name. */
    public static class HostAttributesListener implements WeldaTor.IAttributesListener {
        static volatile Map<String, Boolean> statuses;

        @Override
        public void onAttributeListChanged(Context context, ArraySet<WeldaTor.AttributeStatus> attributes) {
            Map<String, Boolean> byName = new TreeMap<>();
            for (WeldaTor.AttributeStatus status : attributes) {
                byName.put(status.getName(), status.getStatus());
            }
            statuses = byName;
        }
    }

    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        HostAttributesListener.statuses = null;
        backend = TestHost.install();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    @Test
    public void aVisitInsideATaggedPlaceGivesTheHostItsAttributes() throws Exception {
        // a tag for visits to the gym, an attribute made of it, and one made of a tag the device never gets
        backend.addTagDefinition(JsonParser.parseString("{\"id\":\"gym\",\"name\":\"Gym\",\"type\":\"visitBased\","
                + "\"visitBased\":{\"observationWindowDays\":7,\"scoreParameters\":{\"minScore\":0},"
                + "\"visitSelection\":{\"space\":{\"inside\":{\"explicitArea\":{\"features\":[{\"properties\":"
                + "{\"circles\":[{\"center\":{\"lat\":45.0,\"lng\":9.0},\"radius\":200}]}}]}}}}}}").getAsJsonObject());
        backend.addAttributeDefinition(JsonParser.parseString("{\"id\":\"sporty\",\"name\":\"Sporty\",\"timeWindow\":604800,"
                + "\"minScore\":0.5,\"tags\":[{\"id\":\"gym\",\"name\":\"Gym\",\"weight\":1}]}").getAsJsonObject());
        // the same place, but only for visits of at most a minute
        backend.addTagDefinition(JsonParser.parseString("{\"id\":\"gym-dash\",\"name\":\"Gym dash\",\"type\":\"visitBased\","
                + "\"visitBased\":{\"observationWindowDays\":7,\"scoreParameters\":{\"minScore\":0},"
                + "\"visitSelection\":{\"duration\":{\"inside\":{\"intervals\":[{\"from\":0,\"to\":60}]}},"
                + "\"space\":{\"inside\":{\"explicitArea\":{\"features\":[{\"properties\":"
                + "{\"circles\":[{\"center\":{\"lat\":45.0,\"lng\":9.0},\"radius\":200}]}}]}}}}}}").getAsJsonObject());
        backend.addAttributeDefinition(JsonParser.parseString("{\"id\":\"hasty\",\"name\":\"Hasty\",\"timeWindow\":604800,"
                + "\"tags\":[{\"id\":\"gym-dash\",\"name\":\"Gym dash\",\"weight\":1}]}").getAsJsonObject());
        backend.addAttributeDefinition(JsonParser.parseString("{\"id\":\"traveller\",\"name\":\"Traveller\",\"timeWindow\":604800,"
                + "\"tags\":[{\"id\":\"airport\",\"name\":\"Airport\",\"weight\":1}]}").getAsJsonObject());
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        TestHost.acceptAllConsents(weldaTor);
        weldaTor.addAttributesListener(HostAttributesListener.class);
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        TestHost.await("the attribute definitions fetched", () -> backend.requests().stream()
                .anyMatch(e -> e.path().equals("/v2/attribute-definitions") && e.status() == 200));

        // at the gym for twenty minutes, then far away
        long now = System.currentTimeMillis();
        TestHost.deliver(45.0, 9.0, 10, now - 1_800_000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        TestHost.deliver(45.0, 9.0, 10, now - 1_200_000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        TestHost.deliver(45.0, 9.0, 10, now - 600_000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        TestHost.deliver(45.1, 9.1, 10, now);

        TestHost.await("the host told of its attributes", () -> HostAttributesListener.statuses != null);
        Map<String, Boolean> expected = new TreeMap<>();
        expected.put("Hasty", false);
        expected.put("Sporty", true);
        expected.put("Traveller", false);
        assertEquals(expected, HostAttributesListener.statuses);
    }

    @Test
    public void aHomeInAWellOffSectionGivesTheHostItsAttribute() throws Exception {
        backend.addTagDefinition(JsonParser.parseString("{\"id\":\"well-off\",\"name\":\"Well off\",\"type\":\"homeBased\","
                + "\"homeBased\":{\"censusProperty\":\"income\",\"comparisonOperator\":\"lt\",\"comparisonValue\":30000}}")
                .getAsJsonObject());
        backend.addCensusSection(JsonParser.parseString("{\"id\":1,\"properties\":[{\"name\":\"income\",\"value\":50000}]}")
                .getAsJsonObject());
        backend.addAttributeDefinition(JsonParser.parseString("{\"id\":\"affluent\",\"name\":\"Affluent\",\"timeWindow\":2592000,"
                + "\"tags\":[{\"id\":\"well-off\",\"name\":\"Well off\",\"weight\":1}]}").getAsJsonObject());
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        TestHost.acceptAllConsents(weldaTor);
        weldaTor.addAttributesListener(HostAttributesListener.class);
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);

        HomeWorkTest.liveAWeek(System.currentTimeMillis());

        TestHost.await("the host told it is affluent", () -> HostAttributesListener.statuses != null
                && Boolean.TRUE.equals(HostAttributesListener.statuses.get("Affluent")));
    }
}
