package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galletro.utils.PrefsManager;
import com.yw.db.DeviceStore;
import com.yw.db.UserStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import server.TrackerServer;

/**
 * The user home screen after a login as demo: the account's tree in the drawer, devices ticked
 * onto the map and polled there, and the logout when the login's server is no longer valid.
 */
@RunWith(RobolectricTestRunner.class)
public class MainUserTest {

    @Rule
    public TestServer server = new TestServer();

    /** Logs in as demo through Login and opens the home screen it starts. */
    static MainUser logInAsDemo() {
        // Opens Login with loginMode 2 and an intent, the same way each test in this class and
        // MsgCenterTest's helpers reach the home screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("loginMode", 2);
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_server)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.et_login_name)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText("demo123");
        // The click sends the login off the main thread, so Login starts the next screen only once
        // the reply is back.
        login.findViewById(R.id.btn_login).performClick();
        TestServer.waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        MainUser home = Robolectric.buildActivity(MainUser.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        // Runs what the home screen posted while starting, such as the tree's first load, before
        // any row is read.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** The tree's rows as shown: "[x] name" for a ticked box, "[ ] name" for an empty one. */
    static String rows(ListView tree) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row, so no state from a recycled row can leak into
            // the text.
            View row = tree.getAdapter().getView(i, null, tree);
            // The box is read back by the resource it was made from. Either pressed drawable
            // counts as ticked, and anything else as empty.
            int box = Shadows.shadowOf(((ImageView) row.findViewById(R.id.iv_is_select)).getDrawable()).getCreatedFromResId();
            boolean ticked = box == R.drawable.cb_is_select_pressed || box == R.drawable.cb_square_pressed;
            text.append(ticked ? "[x] " : "[ ] ").append(((TextView) row.findViewById(R.id.tv_name)).getText()).append('\n');
        }
        return text.toString();
    }

    /** What the map draws: one "resource:...drawable/<icon>" line per icon marker and label. */
    static String drawnMap(MainUser home) {
        View map = home.findViewById(R.id.content_frame);
        // The map must be laid out by now. A zero width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        // Robolectric's canvas records each draw call as text, and the asserts search that text
        // for drawable names.
        return Shadows.shadowOf(canvas).getDescription();
    }

    /** The text of the map's info window ("" when none is open). */
    static String infoWindow(MainUser home) {
        // Looked up inside the map's frame only. Null means no window was ever made, and a hidden
        // one counts as none.
        TextView window = home.findViewById(R.id.content_frame).findViewById(R.id.tv_content);
        return window == null || !window.isShown() ? "" : window.getText().toString();
    }

    /** A car "Car <id>" of user demo, on the van's contract and at the van's position. */
    static void addCar(TrackerServer server, int id) {
        // Device 101, the van, must already be on the server.
        TrackerServer.Device van = server.devices.get(101);
        TrackerServer.Device car = new TrackerServer.Device();
        car.id = id;
        car.userId = 1;
        car.name = "Car " + id;
        // For id 201 this gives "35300000000201", so each car's serial differs by its id.
        car.serialNumber = "35300000000" + id;
        car.hireExpires = van.hireExpires;
        car.position = van.position;
        server.devices.put(id, car);
    }

    private static String selected() {
        // The stored selection of user 1 is device ids joined by commas, in the order they were
        // ticked (e.g. "101,102").
        return PrefsManager.getInstance().getStringWithId("SelectDevices", 1);
    }

    @Test
    public void showsTheTreeTicksDevicesOntoTheMapAndPollsThem() {
        MainUser home = logInAsDemo();
        ListView tree = home.findViewById(R.id.lv);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);

        // Nothing on the map yet: the tree slides open (a drawer moves only while drawn). The
        // account's name is cut as in the title.
        View screen = home.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(frame);
        // Draw, let a second of looper time pass, then draw again, so the slide has a frame at
        // each end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.draw(frame);
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isDrawerOpen(home.findViewById(R.id.left_drawer)));
        assertEquals("[ ] Demo Fle…\n[ ] Night Shif…\n[ ] Delivery Van…\n[ ] Box Truck\n", rows(tree));
        // Row 1 is Night Shift. Its devices come from the server, so the test waits for the fifth
        // row, with Trailer Tag at index 2.
        tree.performItemClick(null, 1, 1);
        TestServer.waitFor(() -> tree.getAdapter().getCount() == 5);
        assertEquals("[ ] Demo Fle…\n[ ] Night Shif…\n[ ] Trailer Tag\n[ ] Delivery Van…\n[ ] Box Truck\n", rows(tree));

        // Now the van is at index 3 and the truck at 4. Ticking one opens its info window.
        tree.performItemClick(null, 3, 3);
        TestServer.waitFor(() -> infoWindow(home).startsWith("Delivery Van\n"));
        tree.performItemClick(null, 4, 4);
        TestServer.waitFor(() -> infoWindow(home).startsWith("Box Truck\n"));
        assertTrue(infoWindow(home), infoWindow(home).contains("Status: Stopped("));
        assertEquals("[x] Demo Fle…\n[ ] Night Shif…\n[ ] Trailer Tag\n[x] Delivery Van…\n[x] Box Truck\n", rows(tree));
        assertEquals("101,102", selected());
        assertEquals(102, PrefsManager.getInstance().getInt("SelectDeviceID"));
        assertEquals("1", new DeviceStore().getDevice(102).getIsSelected());
        assertEquals("1", new UserStore().getUser(1).getIsSelected());
        String map = drawnMap(home);
        // Each icon name pairs sport or static with a heading letter: the van moves east, and the
        // truck stands facing north.
        assertTrue(map, map.contains("drawable/m_sport_e") && map.contains("drawable/m_static_n"));

        // The truck, on screen, is ticked off again: gone from the map and the stored selection.
        tree.performItemClick(null, 4, 4);
        assertEquals("[x] Demo Fle…\n[ ] Night Shif…\n[ ] Trailer Tag\n[x] Delivery Van…\n[ ] Box Truck\n", rows(tree));
        // Unticking drops only the truck and keeps the van's place.
        assertEquals("101", selected());
        assertEquals("0", new DeviceStore().getDevice(102).getIsSelected());
        assertFalse(drawnMap(home).contains("drawable/m_static_n"));

        // The van stops heading south; the next poll, 15 seconds on, shows it.
        server.get().devices.get(101).position = new TrackerServer.Position(
                LocalDateTime.now(ZoneOffset.UTC), 22.5450, 114.0600, 0, 180, "Stop");
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // The poll's reply comes off the main thread, so the icon is waited for rather than
        // asserted at once.
        TestServer.waitFor(() -> drawnMap(home).contains("drawable/m_static_s"));
        assertFalse(drawnMap(home).contains("drawable/m_sport_e"));

        // Opened again with a server that is no longer valid: logged out to the splash.
        PrefsManager.getInstance().putString("ServerPath", server.get().url() + "/Retired.asmx");
        // Built with no intent, so it starts from the stored login, whose server path now ends in
        // Retired.asmx.
        MainUser again = Robolectric.buildActivity(MainUser.class).setup().get();
        TestServer.waitFor(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(Loading.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The logout finishes the earlier home screen too, not only the new one.
        assertTrue(home.isFinishing() && again.isFinishing());
        assertFalse(PrefsManager.getInstance().getBoolean("LoginAuto"));
        assertEquals("", PrefsManager.getInstance().getString("ServerPath"));
        // Logging out also clears the stored selection.
        assertEquals("", selected());
    }

    @Test
    public void aSelectionAheadOfTheMapIsLocatedAndCleanedSafely() {
        MainUser home = logInAsDemo();
        ListView tree = home.findViewById(R.id.lv);
        // Chosen elsewhere since the map loaded: no position of them is known yet, and device 10
        // is no longer the account's.
        PrefsManager.getInstance().putStringWithId("SelectDevices", 1, "101,10,102");

        // Locating must not fail on devices that have no position yet.
        home.findViewById(R.id.btn_location_device).performClick();
        tree.performItemClick(null, 1, 1);
        TestServer.waitFor(() -> tree.getAdapter().getCount() == 5);

        // Reloading the tree drops 10 and keeps the order of the rest.
        assertEquals("101,102", selected());
    }

    @Test
    public void ticksAtMostFiftyDevices() {
        // 48 more cars beside the van, all ticked in an earlier session: 49 on the map.
        StringBuilder ids = new StringBuilder("101");
        // Ids 201 to 248 make 48 cars, so 49 devices are ticked with the van.
        for (int id = 201; id <= 248; id++) {
            addCar(server.get(), id);
            ids.append(',').append(id);
        }
        // Stored before login, so the home screen opens with all 49 already ticked.
        PrefsManager.getInstance().putStringWithId("SelectDevices", 1, ids.toString());
        MainUser home = logInAsDemo();
        ListView tree = home.findViewById(R.id.lv);
        // Only the head of the list is checked: the 48 cars follow the truck, 52 rows in all.
        assertTrue(rows(tree), rows(tree).startsWith("[x] Demo Fle…\n[ ] Night Shif…\n[x] Delivery Van…\n[ ] Box Truck\n[x] Car 201\n"));

        // The truck is the 50th; the tag, below Night Shift, would be the 51st.
        tree.performItemClick(null, 3, 3);
        TestServer.waitFor(() -> infoWindow(home).startsWith("Box Truck\n"));
        tree.performItemClick(null, 1, 1);
        // Opening Night Shift adds its tag: 4 + 48 + 1 = 53 rows.
        TestServer.waitFor(() -> tree.getAdapter().getCount() == 53);
        // Index 2 is now Trailer Tag. As the 51st, it is refused with the select_top toast.
        tree.performItemClick(null, 2, 2);
        assertEquals(home.getString(R.string.select_top), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(tree), rows(tree).startsWith("[x] Demo Fle…\n[ ] Night Shif…\n[ ] Trailer Tag\n[x] Delivery Van…\n[x] Box Truck\n"));
        // Only the truck was added, and the refused tag stays unselected in the store.
        assertEquals(ids + ",102", selected());
        assertEquals("0", new DeviceStore().getDevice(103).getIsSelected());
    }
}
