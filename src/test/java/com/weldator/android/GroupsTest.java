package com.weldator.android;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backendstub.BackendStub;

/** The project's groups: the device joins those whose labels hold its own label. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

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
    public void theDeviceJoinsTheGroupsOfItsLabel() throws Exception {
        // more groups of the label than one page holds (100), and one of another label
        Set<String> fleet = new TreeSet<>();
        for (int i = 0; i < 101; i++) {
            backend.addGroup(group("g-" + i, "fleet-7"));
            fleet.add("g-" + i);
        }
        backend.addGroup(group("visitors", "visitors"));
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.setLabel("fleet-7");
        weldaTor.enable();

        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        final String id = backend.modules().get(0).get("id").getAsString();
        TestHost.await("the device in its groups", () -> backend.groupsOf(id).size() >= fleet.size());
        assertEquals(fleet, backend.groupsOf(id));
    }

    private static JsonObject group(String id, String label) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("name", id);
        JsonArray labels = new JsonArray();
        labels.add(label);
        group.add("labels", labels);
        return group;
    }
}
