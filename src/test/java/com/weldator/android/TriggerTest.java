package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backendstub.BackendStub;

/** Triggers: the backend's geofences and home/work triggers, the host's home trigger, Play services' geofencing events. */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {

    private static final String TRANSITIONS = "\"transitions\":[{\"type\":\"enter\",\"dwellTime\":0,\"enabled\":true},"
            + "{\"type\":\"exit\",\"dwellTime\":0,\"enabled\":true}]";

    /** The host's trigger listener class. */
    public static class HostTriggerListener implements WeldaTor.TriggerListener {
        static final List<WeldaTor.Trigger> fired = new CopyOnWriteArrayList<>();

        @Override
        public void onTriggered(@NonNull Context context, WeldaTor.Trigger trigger) {
            fired.add(trigger);
        }
    }

    private BackendStub backend;
    private WeldaTor weldaTor;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        HostTriggerListener.fired.clear();
        HomeWorkTest.HostHomeListener.home = null;
        // the device has been on for a month
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        backend = TestHost.install();
        weldaTor = WeldaTor.getInstance(TestHost.app());
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    private void enable() throws Exception {
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);
        // the trigger engine is among the last parts to start: a test that ends earlier leaves the start running
        TestHost.await("the trigger engine started", () -> shadowOf(TestHost.app()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("com.weldator.tracker.intent.action.new_position")));
    }

    private static List<String> uploadedTransitions(BackendStub backend, String path) {
        return backend.posted(path).stream().map(b -> b.getAsJsonObject("transition").get("type").getAsString())
                .collect(Collectors.toList());
    }

    @Test
    public void backendGeofenceExitAndEntryAreUploadedButNotTheFenceTheDeviceWasAlreadyIn() throws Exception {
        backend.putGeofence(JsonParser.parseString("{\"id\":\"shop\",\"area\":{\"features\":[{\"properties\":{\"circles\":"
                + "[{\"center\":{\"lat\":45.1,\"lng\":9.1},\"radius\":100}]}}]}," + TRANSITIONS + "}").getAsJsonObject());
        enable();
        long now = System.currentTimeMillis();
        TestHost.deliver(45.1, 9.1, 10, now - 2_400_000);     // inside: the fences around are fetched
        TestHost.deliver(45.1001, 9.1, 10, now - 1_800_000);  // still inside
        TestHost.deliver(45.11, 9.1, 10, now - 1_200_000);    // a kilometre north
        TestHost.deliver(45.1, 9.1, 10, now - 600_000);       // back

        TestHost.await("two transitions uploaded", () -> backend.posted("/v2/modules/*/geofences/shop").size() == 2);
        assertEquals(List.of("exit", "enter"), uploadedTransitions(backend, "/v2/modules/*/geofences/shop"));
    }

    @Test
    public void backendGeofenceValidUntilADateWithNoStartFires() throws Exception {
        backend.putGeofence(JsonParser.parseString("{\"id\":\"shop\",\"area\":{\"features\":[{\"properties\":{\"circles\":"
                + "[{\"center\":{\"lat\":45.1,\"lng\":9.1},\"radius\":100}]}}]},"
                + "\"period\":{\"intervals\":[{\"to\":{\"absolute\":\"2100-01-01T00:00:00Z\"}}]}," + TRANSITIONS + "}").getAsJsonObject());
        enable();
        long now = System.currentTimeMillis();
        TestHost.deliver(45.1, 9.1, 10, now - 1_200_000);
        TestHost.deliver(45.11, 9.1, 10, now - 600_000);

        TestHost.await("the exit uploaded", () -> backend.posted("/v2/modules/*/geofences/shop").size() == 1);
        assertEquals(List.of("exit"), uploadedTransitions(backend, "/v2/modules/*/geofences/shop"));
    }

    /**
     * A week of stays until an hour ago, so that the home is known; then the device is home, steps 120 m away, leaves
     * for work (4 km), comes back, leaves. Returns when it left for work.
     */
    private long liveAWeekThenLeaveComeBackAndLeave() throws Exception {
        weldaTor.setHomeLocationListener(HomeWorkTest.HostHomeListener.class);
        long now = System.currentTimeMillis();
        HomeWorkTest.liveAWeek(now - 3_600_000);
        TestHost.await("the home detected", () -> HomeWorkTest.HostHomeListener.home != null);
        TestHost.deliver(HomeWorkTest.HOME_LAT, HomeWorkTest.HOME_LNG, 10, now - 3_000_000);
        TestHost.deliver(HomeWorkTest.HOME_LAT + 0.0011, HomeWorkTest.HOME_LNG, 10, now - 2_400_000);
        TestHost.deliver(HomeWorkTest.WORK_LAT, HomeWorkTest.WORK_LNG, 10, now - 1_800_000);
        TestHost.deliver(HomeWorkTest.HOME_LAT, HomeWorkTest.HOME_LNG, 10, now - 1_200_000);
        TestHost.deliver(HomeWorkTest.WORK_LAT, HomeWorkTest.WORK_LNG, 10, now - 600_000);
        return now - 1_800_000;
    }

    @Test
    public void backendHomeTriggerEntryAndExitAreUploadedPastItsRadius() throws Exception {
        backend.putLoiGeofence(JsonParser.parseString("{\"id\":\"at-home\",\"loiType\":\"home\",\"radius\":250," + TRANSITIONS + "}")
                .getAsJsonObject());
        enable();

        long left = liveAWeekThenLeaveComeBackAndLeave();

        // 120 m from home is inside the backend's 250 m: the exit is the step to work
        String leftAt = new TimeFormatter().formatIsoDate(left);
        TestHost.await("the exit uploaded when the device left for work", () -> backend.posted("/v2/modules/*/loi-geofences/at-home")
                .stream().anyMatch(b -> b.get("time").getAsString().equals(leftAt)
                        && b.getAsJsonObject("transition").get("type").getAsString().equals("exit")));
        TestHost.await("an entry uploaded", () -> uploadedTransitions(backend, "/v2/modules/*/loi-geofences/at-home").contains("enter"));
    }

    @Test
    public void hostHomeTriggerIsSetAndFiresWhenTheDeviceComesHomeAndLeaves() throws Exception {
        enable();
        final List<Integer> set = new CopyOnWriteArrayList<>();
        weldaTor.setHomeTrigger((context, triggerId, error) -> set.add(triggerId), HostTriggerListener.class);
        TestHost.await("the trigger set", () -> set.size() == 1);

        liveAWeekThenLeaveComeBackAndLeave();

        TestHost.await("an entry and an exit", () -> HostTriggerListener.fired.stream().map(t -> t.getEvent().getDirection())
                .collect(Collectors.toSet()).size() == 2);
        for (WeldaTor.Trigger trigger : HostTriggerListener.fired) {
            assertEquals(String.valueOf(set.get(0)), trigger.getId());
            assertEquals(HomeWorkTest.HOME_LAT, trigger.getArea().getCenter().latitude, 1e-4);
        }
    }

    @Test
    public void playServicesGeofencingEventIsPassedOnInsideTheApp() throws Exception {
        enable();
        Geofence fence = new Geofence.Builder().setRequestId("fence-1").setCircularRegion(45.0, 9.0, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        Intent event = new Intent(TestHost.app(), TriggerReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);

        new TriggerReceiver().onReceive(TestHost.app(), event);

        List<Intent> sent = shadowOf(TestHost.app()).getBroadcastIntents();
        Intent passedOn = sent.get(sent.size() - 1);
        assertEquals(TriggerReceiver.ACTION_TRIGGER_RECEIVER, passedOn.getAction());
        assertEquals(TestHost.app().getPackageName(), passedOn.getPackage());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, passedOn.getIntExtra(TriggerReceiver.INTENT_EXTRA_GEOFENCE_TRANSITION, -1));
        assertEquals(List.of("fence-1"), passedOn.getStringArrayListExtra(TriggerReceiver.INTENT_EXTRA_GEOFENCE_TRANSITION_IDS));
    }
}
