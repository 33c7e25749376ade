/*
 * Drives the device search end to end under Robolectric: signs in through MainUserTest's helper,
 * taps the search entry on MainUser, and builds SearchDevice from the intent MainUser started for
 * a result. The rows helper turns the list adapter's rows into text so that a whole list is
 * checked in one assertion. Each tick is read back from the "SelectDevices" preference stored
 * under id 1. The first test then hands SearchDevice's result intent back to MainUser and checks
 * the tree, the "SelectDeviceID" preference and the drawn map.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The device search that MainUser opens: devices found by key, ticked and taken back to the map. */
@RunWith(RobolectricTestRunner.class)
public class SearchDeviceTest {

    /**
     * Before each test the rule clears PrefsManager's singleton and starts a fresh TrackerServer,
     * pointing AppConfig's addresses at it, so the demo fleet's devices are the ones searched
     * here.
     */
    @Rule
    public TestServer server = new TestServer();

    /** The found rows as shown: "[x] name | serial number" for a ticked box. */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row, so each row shows the tick
            // state the adapter holds now, not a recycled view.
            View row = list.getAdapter().getView(i, null, list);
            // Every row ends in a newline, so an empty list gives "" and expected strings end with
            // '\n'.
            text.append(((CheckBox) row.findViewById(R.id.cb_select)).isChecked() ? "[x] " : "[ ] ")
                    .append(((TextView) row.findViewById(R.id.tv_name)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.tv_num)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void findsDevicesByKeyAndReturnsTheSelection() {
        MainUser home = MainUserTest.logInAsDemo();
        home.findViewById(R.id.tv_search_device).performClick();
        // The recorded request is kept so that its intent can be paired with SearchDevice's result
        // further down.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(home).getNextStartedActivityForResult();
        SearchDevice search = Robolectric.buildActivity(SearchDevice.class, request.intent).setup().get();
        ListView list = search.findViewById(R.id.lv);

        // Names, serial numbers and plates are searched, in any case.
        ((EditText) search.findViewById(R.id.et_search)).setText("TR");
        search.findViewById(R.id.btn_search).performClick();
        // The search reply arrives asynchronously; waitFor idles the main looper until a row
        // appears, failing after ten seconds.
        TestServer.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("[ ] Box Truck…(Stopped) | 353000000000102\n[ ] Trailer T…(Offline) | 353000000000103\n", rows(list));

        // The click on a freshly built row still changes the adapter's state, as the rows rebuilt
        // on the next line show.
        list.getAdapter().getView(1, null, list).findViewById(R.id.cb_select).performClick();
        assertEquals("[ ] Box Truck…(Stopped) | 353000000000102\n[x] Trailer T…(Offline) | 353000000000103\n", rows(list));
        assertEquals("103", PrefsManager.getInstance().getStringWithId("SelectDevices", 1));
        // A key that matches nothing empties the list.
        ((EditText) search.findViewById(R.id.et_search)).setText("xyz");
        search.findViewById(R.id.btn_search).performClick();
        // The tick on 103 stays in preferences although its row is gone, which is why the result
        // below still opens on Trailer Tag.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 0);
        search.findViewById(R.id.btn_right).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(search).getResultCode());

        // Back home, the tree marks the tag's user and the map opens on the tag.
        Shadows.shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(search).getResultIntent());
        TestServer.waitFor(() -> MainUserTest.infoWindow(home).startsWith("Trailer Tag\n"));
        assertEquals("[x] Demo Fleet…\n[x] Night Shif…\n[ ] Delivery Van…\n[ ] Box Truck\n",
                MainUserTest.rows(home.findViewById(R.id.lv)));
        assertEquals(103, PrefsManager.getInstance().getInt("SelectDeviceID"));
        assertTrue(MainUserTest.drawnMap(home).contains("drawable/m_offline_s"));
    }

    @Test
    public void untickingADeviceLeavesTheOtherIdsWhole() {
        // Adding device 10 beside 101 and 102 makes one id a prefix of another, so the stored list
        // must be edited by whole ids.
        MainUserTest.addCar(server.get(), 10);
        MainUser home = MainUserTest.logInAsDemo();
        // Stored before the search opens, so the matching row shows as ticked.
        PrefsManager.getInstance().putStringWithId("SelectDevices", 1, "101,10,102");
        home.findViewById(R.id.tv_search_device).performClick();
        SearchDevice search = Robolectric.buildActivity(SearchDevice.class,
                Shadows.shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ListView list = search.findViewById(R.id.lv);

        ((EditText) search.findViewById(R.id.et_search)).setText("Car");
        search.findViewById(R.id.btn_search).performClick();
        TestServer.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("[x] Car 10(Moving) | 3530000000010\n", rows(list));
        list.getAdapter().getView(0, null, list).findViewById(R.id.cb_select).performClick();

        // Unticking 10 from "101,10,102" must leave "101,102", not a damaged 101.
        assertEquals("101,102", PrefsManager.getInstance().getStringWithId("SelectDevices", 1));
    }
}
