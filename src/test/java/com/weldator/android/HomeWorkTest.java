package com.weldator.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import backendstub.BackendStub;

/** Home and work detection: a week of stays, as the device tracks them, give the host its home and work places. */
@RunWith(RobolectricTestRunner.class)
public class HomeWorkTest {

    static final double HOME_LAT = 45.0, HOME_LNG = 9.0;
    static final double WORK_LAT = 45.03, WORK_LNG = 9.03;

    /** The host's listener class for the home place. */
    public static class HostHomeListener implements WeldaTor.IHomeLocationListener {
        static volatile WeldaTor.HomeLocation home;

        @Override
        public void onNewHomeLocationDetected(WeldaTor.HomeLocation homeLocation) {
            home = homeLocation;
        }
    }

    /** The host's listener class for the work place. */
    public static class HostWorkListener implements WeldaTor.IWorkLocationListener {
        static volatile WeldaTor.WorkLocation work;

        @Override
        public void onNewWorkLocationDetected(WeldaTor.WorkLocation workLocation) {
            work = workLocation;
        }
    }

    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        HostHomeListener.home = null;
        HostWorkListener.work = null;
        // the device has been on for a month
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        backend = TestHost.install();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.uninstall();
    }

    /**
     * A week of a working life, up to the given time: nights (19:00-08:00) and weekends at home, weekday office
     * hours (09:00-18:00) at work, with a fix every few hours. The device must have been on for longer (see setUp).
     */
    static void liveAWeek(long until) {
        ZoneId zone = ZoneId.systemDefault();
        for (LocalDate day = LocalDate.now(zone).minusDays(7); !day.isAfter(LocalDate.now(zone)); day = day.plusDays(1)) {
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            int[] homeHours = weekend ? new int[] {1, 4, 7, 10, 13, 16, 19, 22} : new int[] {1, 4, 7, 19, 22};
            for (int hour = 0; hour < 24; hour++) {
                long time = day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli();
                if (time > until) {
                    return;
                }
                boolean atHome = false, atWork = !weekend && (hour == 9 || hour == 12 || hour == 15 || hour == 18);
                for (int h : homeHours) {
                    atHome |= h == hour;
                }
                if (atHome) {
                    TestHost.deliver(HOME_LAT, HOME_LNG, 10, time);
                } else if (atWork) {
                    TestHost.deliver(WORK_LAT, WORK_LNG, 10, time);
                }
            }
        }
    }

    @Test
    public void nightsAtOnePlaceGiveAHomeAndWeekdayOfficeHoursAtAnotherAWorkPlace() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.setHomeLocationListener(HostHomeListener.class);
        weldaTor.setWorkLocationListener(HostWorkListener.class);
        weldaTor.enable();
        TestHost.await("the module registered", () -> backend.modules().size() == 1);

        liveAWeek(System.currentTimeMillis());

        TestHost.await("the home place", () -> HostHomeListener.home != null);
        TestHost.await("the work place", () -> HostWorkListener.work != null);
        assertEquals(HOME_LAT, HostHomeListener.home.getLatitude(), 1e-4);
        assertEquals(HOME_LNG, HostHomeListener.home.getLongitude(), 1e-4);
        assertEquals(WORK_LAT, HostWorkListener.work.getLatitude(), 1e-4);
        assertEquals(WORK_LNG, HostWorkListener.work.getLongitude(), 1e-4);
    }

    @Test
    public void aPositionBroadcastWithoutItsPositionIsIgnored() throws Exception {
        WeldaTor weldaTor = WeldaTor.getInstance(TestHost.app());
        weldaTor.setHomeLocationListener(HostHomeListener.class);
        TestHost.enableAndAwaitDeviceId(weldaTor);
        for (String action : new String[] {"position_reception_confirmation", "position_reception_push"}) {
            TestHost.app().sendBroadcast(new Intent("com.weldator.intent.action." + action).setPackage(TestHost.app().getPackageName()));
        }
        TestHost.settle();

        liveAWeek(System.currentTimeMillis());

        TestHost.await("the home place", () -> HostHomeListener.home != null);
    }
}
