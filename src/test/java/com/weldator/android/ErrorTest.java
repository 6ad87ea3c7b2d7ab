package com.weldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The error check and the dialogs that solve each problem on the host's Activity. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        TestHost.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    @Test
    public void checkErrorsReportsEachProblemToTheHost() throws Exception {
        Settings.Secure.putInt(TestHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        final List<WeldaTor.RequestResult> errors = new ArrayList<>();
        WeldaTor.getInstance(TestHost.app()).checkErrors(errors::add);
        TestHost.await("three errors", () -> errors.size() == 3);
        // no fine location permission, location switched off, no Play services on this machine
        assertEquals(List.of(WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED,
                WeldaTor.RequestResult.GEOLOCATION_UNAVAILABLE,
                WeldaTor.RequestResult.PLAY_SERVICES_RECOVERABLE_ERROR), errors);
    }

    @Test
    public void aResultWithoutADialogAndANullListenerLeaveTheLibraryWorking() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.checkErrors(null);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("The receiver cannot be null")));

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestHost.acceptAllConsents(weldaTor);
        TestHost.enableAndAwaitDeviceId(weldaTor);
        weldaTor.addTrackingListener(TrackingTest.HostTrackingListener.class);
        TrackingTest.HostTrackingListener.received.clear();
        weldaTor.solveError(activity, WeldaTor.RequestResult.LOCATION_NOT_DETECTED);
        TestHost.settle();
        TestHost.deliver(45.0, 9.0, 10, System.currentTimeMillis());
        TestHost.await("the fix at the listener", () -> TrackingTest.HostTrackingListener.received.size() == 1);
    }

    @Test
    public void missingPermissionDialogRequestsItAndAGrantFetchesAPosition() throws Exception {
        WeldaTor.getInstance(TestHost.app()).solveError(activity, WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED);
        TestHost.await("the dialog shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_geolocation_permission_title), shadowOf(dialog).getTitle().toString());
        // Back leaves it open
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        // the user grants it
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        TestHost.await("a position fetch sent", () -> {
            for (Intent sent : shadowOf(TestHost.app()).getBroadcastIntents()) {
                if (sent.getBundleExtra("data") != null && MessageKeys.ELAPSED_TIMER_GET_POSITION.name()
                        .equals(sent.getBundleExtra("data").getString(MessageKeys.MessageKey.TYPE.toString()))) return true;
            }
            return false;
        });
        final WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        TestHost.await("the dialog dismissed and its request done", () -> weldaTor.errorSolver.pendingRequests.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPermanentlyDeniedPermissionOpensTheAppsSettings() throws Exception {
        WeldaTor.getInstance(TestHost.app()).solveError(activity, WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED);
        TestHost.await("the dialog shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();

        // denied for good: the system answers at once, and there is no rationale to show
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        TestHost.await("the app's settings opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anActivityClosedBeforeItsDialogShowsLetsTheNextRequestShow() throws Exception {
        final WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        TestHost.enableAndAwaitDeviceId(weldaTor);
        ActivityController<Activity> closing = Robolectric.buildActivity(Activity.class).setup();
        weldaTor.solveError(closing.get(), WeldaTor.RequestResult.GEOLOCATION_UNAVAILABLE);
        // its dialog waits on the main thread, which doesn't run until the activity's request is gone
        for (long end = System.currentTimeMillis() + 10000; !weldaTor.errorSolver.solving; Thread.sleep(20)) {
            assertTrue("timed out waiting for the dialog to be posted", System.currentTimeMillis() < end);
        }
        closing.pause().stop().destroy();
        for (long end = System.currentTimeMillis() + 10000; !weldaTor.errorSolver.pendingRequests.isEmpty(); Thread.sleep(20)) {
            assertTrue("timed out waiting for the request to be dropped", System.currentTimeMillis() < end);
        }

        weldaTor.solveError(activity, WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED);
        TestHost.await("the next dialog shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.error_geolocation_permission_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void locationOffStartsTheSettingsRequest() throws Exception {
        Settings.Secure.putInt(TestHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        WeldaTor.getInstance(TestHost.app()).solveError(activity, WeldaTor.RequestResult.GEOLOCATION_UNAVAILABLE);
        TestHost.await("the settings request started", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GeoLocationRequestActivity.class.getName(), request.getComponent().getClassName());

        Activity settingsRequest = Robolectric.buildActivity(GeoLocationRequestActivity.class, request).setup().get();
        TestHost.await("the settings check done", settingsRequest::isFinishing);
        // Play services can't answer here; the activity ends with RESULT_OK as it does for any unresolvable outcome
        assertEquals(Activity.RESULT_OK, shadowOf(settingsRequest).getResultCode());
        shadowOf(activity).receiveResult(request, shadowOf(settingsRequest).getResultCode(), null);
        final WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        TestHost.await("the dialog dismissed and its request done", () -> weldaTor.errorSolver.pendingRequests.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
