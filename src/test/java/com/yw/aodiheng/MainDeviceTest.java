package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.TrackerServer;

/**
 * The home screen of a device login: MainDevice opened by Login after an IMEI login, showing the
 * demo van (101, moving east) or the truck (102, stopped, locatable on request).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainDeviceTest {

    @Rule
    public TestServer server = new TestServer();

    private MainDevice screen;

    /** Logs in with the device's IMEI and opens the MainDevice Login starts, up to its info window. */
    private void open(String imei, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("loginMode", 1);
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_server)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.et_login_name)).setText(imei);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The intent Login started is used to build MainDevice with its extras.
        TestServer.waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent home = Shadows.shadowOf(login).getNextStartedActivity();
        screen = Robolectric.buildActivity(MainDevice.class, home).setup().get();
        // The info window appears after the device data and gets its address line later, so both
        // are waited for.
        TestServer.waitFor(() -> screen.findViewById(R.id.tv_content) != null
                && info().contains(screen.getString(R.string.address)));
    }

    private String info() {
        return ((TextView) screen.findViewById(R.id.tv_content)).getText().toString();
    }

    /**
     * Joins string resources, e.g. the address label followed by its separator.
     */
    private String label(int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(screen.getString(id));
        }
        return text.toString();
    }

    /** What the map draws: its lines, then one "resource:...drawable/<icon>" line per marker. */
    private String drawnMap() {
        View map = screen.findViewById(R.id.content_frame);
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return Shadows.shadowOf(canvas).getDescription();
    }

    /** The phone's geocoder, naming a position by its coordinates. */
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address found = new Address(Locale.US);
            // The address is made from the coordinates, so the test can see which position was
            // looked up.
            found.setAddressLine(0, "Near " + lat + ", " + lng);
            return Collections.singletonList(found);
        }
    }

    /** On a phone not set to Chinese the address comes from the phone's geocoder. */
    @Test
    @Config(shadows = TownGeocoder.class)
    public void showsThePositionAddressAndInfoWindow() {
        open("353000000000101", "123456");

        // m_sport_e is the icon of a moving device heading east.
        assertTrue(drawnMap().contains("drawable/m_sport_e"));
        assertEquals(22.5431, screen.map.getCenterLatitude(), 1e-9);
        assertEquals(114.0579, screen.map.getCenterLongitude(), 1e-9);
        String info = info();
        assertTrue(info, info.startsWith("Delivery Van\n" + label(R.string.status, R.string.mh, R.string.Move)));
        assertTrue(info, info.contains(label(R.string.speed, R.string.mh) + "42km/h"));
        assertTrue(info, info.contains(label(R.string.direction, R.string.mh, R.string.due_east)));
        // The address arrives after the rest of the info window, from the geocoder.
        TestServer.waitFor(() -> info().endsWith(label(R.string.address, R.string.mh) + "Near 22.5431, 114.0579"));
    }

    @Test
    public void sendsTheLocateRequest() {
        open("353000000000102", "234567");
        screen.findViewById(R.id.btn_request_location).performClick();
        TestServer.waitFor(() -> screen.getString(R.string.commandsendsuccess).equals(ShadowToast.getTextOfLatestToast()));

        List<TrackerServer.SentCommand> queue = server.get().commandQueues.get(102);
        assertEquals(1, queue.size());
        // "CR" is the locate command queued for device 102.
        assertEquals("CR", queue.get(0).type);
    }

    /** Sharing is offered on Chinese-language phones only, whose addresses come from GetAddress. */
    @Test
    @Config(qualifiers = "zh")
    public void createsAndRevokesAShareLink() {
        open("353000000000101", "123456");
        TestServer.waitFor(() -> info().endsWith(label(R.string.address, R.string.mh) + "Harbour Road, Port Town"));

        screen.findViewById(R.id.btn_share_a).performClick();
        // OK does nothing until a period is picked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_b).performClick();
        // The dialog stays open until a period is chosen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.rbtn_h3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_b).performClick();
        TestServer.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(1, server.get().shareLinks.size());
        TrackerServer.ShareLink link = server.get().shareLinks.get(0);
        assertEquals(101, link.deviceId);
        // A live share is typeId 0, and rbtn_h3 gives term 3. A history share uses 1 and 24.
        assertEquals(0, link.typeId);
        assertEquals(3, link.term);
        Intent share = Shadows.shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Follow Delivery Van live: " + link.url, share.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.btn_share_a).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        TestServer.waitFor(() -> screen.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.get().shareLinks.isEmpty());
    }

    @Test
    public void opensItsButtonsScreens() {
        open("353000000000101", "123456");
        PrefsManager.getInstance().putLoginModeValue("UnReadMsg", 101, 3);
        // The broadcast makes the screen reread the unread count into the badge.
        screen.sendBroadcast(new Intent("aodiheng.BrodcastForUnreadMsg"));
        ShadowLooper.idleMainLooper();
        TextView badge = screen.findViewById(R.id.tv_unread_msg);
        assertEquals("3", badge.getText().toString());
        // The badge sits on MESSAGES, which keeps its place beside SHARE.
        View messages = screen.findViewById(R.id.btn_right);
        assertEquals(messages.getWidth(), ((View) messages.getParent()).getWidth());
        ShadowActivity shadow = Shadows.shadowOf(screen);
        int[] buttons = { R.id.btn_history, R.id.btn_fence, R.id.btn_more, R.id.btn_left, R.id.btn_right };
        Class<?>[] screens = { HistoryTrack.class, Fence.class, More.class, Setting.class, MsgCenter.class };
        for (int i = 0; i < buttons.length; i++) {
            // Each click's started intent is taken in order, so the next check sees only the next
            // screen.
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        // Opening MsgCenter resets the device's unread count to 0.
        assertEquals(0, PrefsManager.getInstance().getLoginModeValue("UnReadMsg", 101));

        screen.findViewById(R.id.btn_panorma).performClick();
        Intent street = shadow.getNextStartedActivity();
        assertEquals(PanoViewNew.class.getName(), street.getComponent().getClassName());
        assertEquals(22.5431, street.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(114.0579, street.getDoubleExtra("lng", 0), 1e-9);
        screen.findViewById(R.id.btn_navi).performClick();
        Intent navi = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navi.getAction());
        // A geo: URI lets any map app on the phone handle navigation.
        assertEquals("geo:22.5431,114.0579", navi.getDataString());
    }
}
