/*
 * Drives the alarm list screen MsgCenter and the alarm map MsgCenterMap under Robolectric against
 * the TrackerServer that the TestServer rule supplies, signed in as the demo user. Tests seed or
 * change server data through server.get(), open a screen, then block in TestServer.waitFor until
 * it shows the expected row count or text, so assertions run only after the server's replies have
 * been applied. The list tests follow the paging footer, pull-down refresh, the stored MaxMsgID
 * and deletion. The map tests check the info window text, the map centre and how often an address
 * lookup is sent.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.galletro.utils.TimeUtil;
import com.yw.model.DeviceAlert;
import com.yw.views.LJListView;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class MsgCenterTest {

    @Rule
    public TestServer server = new TestServer();

    /** Signed in as user demo, whose tree holds devices 101 to 103 and their six alarms. */
    @Before
    public void signIn() {
        TestServer.signInAsDemo().putString("MapType", "Google");
    }

    /**
     * Builds and sets up the list screen, then waits until the list shows exactly rows alarms, so
     * callers pass the size the first load will reach: 30 with the thirty added alarms, 6 without
     * them.
     */
    private static MsgCenter openAlarms(int rows) {
        MsgCenter screen = Robolectric.buildActivity(MsgCenter.class).setup().get();
        LJListView list = screen.findViewById(R.id.lv);
        TestServer.waitFor(() -> TestServer.rows(list) == rows);
        return screen;
    }

    private static View row(LJListView list, int alarm) {
        // Adapter positions count the header views first, so alarm 0 sits at
        // getHeaderViewsCount(); a null convert view has the adapter build a new row from its
        // current data on each call.
        return list.getAdapter().getView(list.getHeaderViewsCount() + alarm, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Thirty vibration alarms of the truck in the last half minute, on top of the six; now. */
    private LocalDateTime addThirtyAlarms() {
        // Nanoseconds are dropped so this timestamp and the alarms built from it hold whole
        // seconds only.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        for (int i = 0; i < 30; i++) {
            // Times run from now minus 30 s (i = 0) up to now minus 1 s (i = 29), so the last
            // alarm added is the newest and none is later than now.
            server.get().addAlarm(102, 7, now.minusSeconds(30 - i), 22.55, 114.0665, "Vibration");
        }
        return now;
    }

    @Test
    public void listsRefreshesLoadsMoreAndDeletesTheSelectedAlarms() {
        TrackerServer stand = server.get();
        LocalDateTime now = addThirtyAlarms();
        // The first page holds 30 of the 36 alarms, newest first, so row 0 is the truck's latest
        // vibration alarm; MaxMsgID reads 36 after the six seeded alarms and these thirty.
        MsgCenter screen = openAlarms(30);
        LJListView list = screen.findViewById(R.id.lv);
        assertEquals("Box Truck", text(row(list, 0), R.id.tv_title));
        assertEquals("Triggered Vibration alarm", text(row(list, 0), R.id.tv_content));
        assertEquals(36, PrefsManager.getInstance().getLoginModeValue("MaxMsgID", 1));

        // The footer loads the page before the oldest row shown.
        TestServer.footer(list).performClick();
        // The 30 rows plus the six older ones make 36; row 35 is the oldest, the trailer's offline
        // alarm, with its long title cut short by an ellipsis.
        TestServer.waitFor(() -> TestServer.rows(list) == 36);
        assertEquals("Trailer Ta…", text(row(list, 35), R.id.tv_title));
        assertEquals("Triggered Offline alarm", text(row(list, 35), R.id.tv_content));

        // A 37th alarm, newer than all shown; the pull-down adds just this one at the top, and
        // MaxMsgID follows to 37.
        stand.addAlarm(101, 5, now, 22.5431, 114.0579, "SOS");
        TestServer.pullDown(list);
        TestServer.waitFor(() -> TestServer.rows(list) == 37);
        View newest = row(list, 0);
        assertEquals("Delivery V…", text(newest, R.id.tv_title));
        assertEquals("Triggered SOS alarm", text(newest, R.id.tv_content));
        // The shown time is the UTC time in the server's format, converted by TimeUtil to local
        // time.
        assertEquals(TimeUtil.toLocalTime(now.format(TrackerServer.UTC_TIME)), text(newest, R.id.tv_time));
        assertEquals(37, PrefsManager.getInstance().getLoginModeValue("MaxMsgID", 1));

        // Select switches to check boxes; the two newest are checked and deleted.
        screen.findViewById(R.id.btn_right).performClick();
        // With rows 0 and 1 checked, the delete removes the two newest alarms, the SOS and the
        // last vibration alarm, leaving 37 - 2 = 35 rows with the truck on top again.
        row(list, 0).findViewById(R.id.cb).performClick();
        row(list, 1).findViewById(R.id.cb).performClick();
        screen.findViewById(R.id.btn_del).performClick();
        TestServer.waitFor(() -> TestServer.rows(list) == 35);

        assertEquals("Box Truck", text(row(list, 0), R.id.tv_title));
        int left = 0;
        // Counts every alarm left on the server across all devices: 35 must remain and none may
        // carry id 36 or above, so the delete reached the server and not only the list.
        for (java.util.List<TrackerServer.Alarm> alarms : stand.deviceAlarms.values()) {
            for (TrackerServer.Alarm alarm : alarms) {
                assertTrue(alarm.id < 36);
                left++;
            }
        }
        assertEquals(35, left);
    }

    @Test
    public void newerAlarmsKeepTheOlderOnesReachable() {
        // A refresh that brings a newer alarm must not reset paging: the footer stays visible and
        // still loads the six older alarms, 31 + 6 = 37.
        LocalDateTime now = addThirtyAlarms();
        LJListView list = openAlarms(30).findViewById(R.id.lv);

        server.get().addAlarm(101, 5, now, 22.5431, 114.0579, "SOS");
        TestServer.pullDown(list);
        TestServer.waitFor(() -> TestServer.rows(list) == 31);
        assertEquals(View.VISIBLE, TestServer.footer(list).getVisibility());
        TestServer.footer(list).performClick();
        TestServer.waitFor(() -> TestServer.rows(list) == 37);
    }

    @Test
    public void aTappedAlarmOpensOnTheMapWithItsAddress() {
        // Location permission and an enabled GPS provider let the map screen take the simulated
        // fix sent later in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MsgCenter screen = openAlarms(6);
        LJListView list = screen.findViewById(R.id.lv);

        // The speed alarm of the van, second from the top.
        list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 1);
        // The started intent carries the tapped DeviceAlert as MsgModel; exception id 5 identifies
        // it as the van's speed alarm.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(5, ((DeviceAlert) intent.getSerializableExtra("MsgModel")).getExceptionID());
        MsgCenterMap map = Robolectric.buildActivity(MsgCenterMap.class, intent).setup().get();
        View mapView = map.ywMap.getView();
        // The window text gains its Address line only once the address lookup has answered, so
        // this waits for that reply and not just for the window.
        TestServer.waitFor(() -> {
            TextView window = mapView.findViewById(R.id.tv_content);
            return window != null && window.getText().toString().contains("Address");
        });

        TextView window = mapView.findViewById(R.id.tv_content);
        // The expected time comes from the server's second alarm of device 101, formatted and
        // localised the way the screen shows it.
        String time = TimeUtil.toLocalTime(server.get().deviceAlarms.get(101).get(1).time.format(TrackerServer.UTC_TIME));
        assertEquals("Delivery Van\nMessage: Overspeed alarm\nTime: " + time + "\n"
                + "Address: 230 m SW of Harbour Road, Port Town", window.getText().toString());
        assertEquals(22.5420, map.ywMap.getCenterLatitude(), 1e-9);

        // The phone's own fix adds its marker and leaves the alarm's window open.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is delivered through the shadow LocationManager, and idling the main looper runs
        // its callbacks before the window and the activity state are checked.
        fix.setLatitude(22.5400);
        fix.setLongitude(114.0500);
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertTrue(window.isShown());
        assertFalse(map.isFinishing());
    }

    @Test
    public void anAddressTheServerCannotGiveIsNotAskedForAgain() throws InterruptedException {
        // The alarm is built here rather than taken from the list, so the map opens without the
        // list screen.
        DeviceAlert alarm = new DeviceAlert();
        alarm.setDeviceID(101);
        alarm.setDeviceName("Delivery Van");
        alarm.setDeviceUTCTime("2026/01/02 03:04:05");
        alarm.setNotificationType(4);
        alarm.setLat(22.5420);
        alarm.setLng(114.0570);
        // Opened while the server's address has moved: the first lookup finds no server.
        PrefsManager prefs = PrefsManager.getInstance();
        // Pointing ServerPath at a path the server does not serve makes the first address lookup
        // fail.
        prefs.putString("ServerPath", server.get().url() + "/Moved.asmx");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgCenterMap.class).putExtra("MsgModel", alarm);
        MsgCenterMap map = Robolectric.buildActivity(MsgCenterMap.class, intent).setup().get();

        // Back on the server, which refuses the lookup (the password was changed elsewhere): a
        // tap on the alarm asks once, and then the screen sends nothing more.
        prefs.putString("ServerPath", server.get().apiUrl());
        // With the real API path restored, changing user 1's password on the server makes the next
        // lookup be refused.
        server.get().users.get(1).password = "changed";
        View mapView = map.ywMap.getView();
        // Down and up a few pixels above the view's centre, ten milliseconds apart, form the tap
        // on the alarm.
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f - 3;
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Passes only if, within 5 s, the main looper goes 500 ms without a task; a screen that
        // kept asking again would keep queuing replies and never fall quiet.
        assertTrue(fallsQuiet(500, 5000));
    }

    /**
     * Whether the main thread, running each reply as it comes, gets none for quietMs within ms;
     * replies that keep coming cannot hold it up.
     */
    private static boolean fallsQuiet(long quietMs, long ms) throws InterruptedException {
        // Runs queued tasks one at a time and restarts the quiet clock after each; when idle it
        // polls every 5 ms. Example: tasks until 1.2 s and then none gives true near 1.7 s; a task
        // at least every 0.4 s until the deadline gives false.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + ms;
        long lastTask = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            if (!main.isIdle()) {
                main.runOneTask();
                lastTask = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastTask >= quietMs) {
                return true;
            } else {
                Thread.sleep(5);
            }
        }
        return false;
    }
}
