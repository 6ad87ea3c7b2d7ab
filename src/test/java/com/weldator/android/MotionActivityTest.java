package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backendstub.BackendStub;

/** Motion activity: Play services' recognition results reach the host's listener and the backend. */
@RunWith(RobolectricTestRunner.class)
public class MotionActivityTest {

    /** The host's motion activity listener class; the library instantiates it by name. */
    public static class HostMotionListener implements WeldaTor.IMotionActivityListener {
        static final List<WeldaTor.MotionActivity> changes = new CopyOnWriteArrayList<>();

        @Override
        public void onActivityChanged(Context context, WeldaTor.MotionActivity activity, WeldaTor.MotionActivity transition) {
            changes.add(activity);
        }
    }

    private BackendStub backend;
    private WeldaTor weldaTor;
    private String moduleId;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        HostMotionListener.changes.clear();
        backend = TestHost.install();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        weldaTor = WeldaTor.getInstance(TestHost.app());
        TestHost.acceptAllConsents(weldaTor);
        moduleId = TestHost.enableAndAwaitDeviceId(weldaTor);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    /** What Play services sends to the receiver: the probable activities, detected now. */
    private static void deliverActivity(int type, int confidence) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(type, confidence), new DetectedActivity(DetectedActivity.STILL, 100 - confidence)),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent intent = new Intent(TestHost.app(), GUMotionActivityUpdatesReceiver.class);
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(result));
        new GUMotionActivityUpdatesReceiver().onReceive(TestHost.app(), intent);
    }

    @Test
    public void deliveredResultsReachTheListenerAndTheBackend() throws Exception {
        assertTrue(weldaTor.addMotionActivityListener(HostMotionListener.class, WeldaTor.MotionActivity.Type.IN_VEHICLE));
        // two updates, 30 s apart, as Play services sends them while the user drives
        for (int i = 0; i < 2; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            deliverActivity(DetectedActivity.IN_VEHICLE, 90);
        }
        TestHost.await("the listener told of IN_VEHICLE", () -> !HostMotionListener.changes.isEmpty());
        assertEquals(WeldaTor.MotionActivity.Type.IN_VEHICLE, HostMotionListener.changes.get(0).getType());

        // the activity goes up once a position detected after it is pushed
        TestHost.deliver(45.0, 9.0, 10, System.currentTimeMillis());
        TestHost.await("the activity posted", () -> !backend.motionActivities(moduleId).isEmpty());
        JsonObject posted = backend.motionActivities(moduleId).get(0);
        assertEquals("IN_VEHICLE", posted.get("type").getAsString());
    }
}
