/*
 * Tests paging on the command-record screen for the truck, device 102, after thirty-five SPEED
 * commands are queued. The first page shows thirty records, newest first, and the footer pulls in
 * the remaining five and then hides. A pull-down adds newer records on top and reports how many
 * arrived. The second test checks that the footer stays available after newer records arrive and
 * after a reload.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.yw.views.LJListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class CommandRecordTest {

    @Rule
    public TestServer server = new TestServer();

    /** The records of the truck (102), sent SPEED 1 to 35, opened on their first page of 30. */
    private CommandRecord openTruckRecords() {
        // The screen gets its device from the SelectDeviceID preference, because it is built
        // without an intent.
        TestServer.signInAsDemo().putInt("SelectDeviceID", 102);
        for (int i = 1; i <= 35; i++) {
            server.get().queueCommand(server.get().devices.get(102), "SPEED", String.valueOf(i));
        }

        // The phone is used by touch (a list then selects no row of its own).
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        CommandRecord activity = Robolectric.buildActivity(CommandRecord.class).setup().get();
        // Waits for the first page: 35 records are queued and 30 are shown.
        TestServer.waitFor(() -> TestServer.rows(activity.findViewById(R.id.lv)) == 30);
        return activity;
    }

    @Test
    public void loadsAPageThenOlderOnesThenNewerOnes() {
        TrackerServer.Device truck = server.get().devices.get(102);
        CommandRecord activity = openTruckRecords();
        LJListView list = (LJListView) activity.findViewById(R.id.lv);
        assertEquals("SPEED 35", TestServer.rowTexts(list, R.id.tv_name).get(0));
        // Newest first: row 0 is SPEED 35 and row 29 is SPEED 6, which leaves SPEED 1 to 5 for the
        // next page.
        assertEquals("SPEED 6", TestServer.rowTexts(list, R.id.tv_name).get(29));
        // The footer is visible while older records remain.
        assertEquals(View.VISIBLE, TestServer.footer(list).getVisibility());

        TestServer.footer(list).performClick();
        TestServer.waitFor(() -> TestServer.rows(list) == 35);
        assertEquals("SPEED 1", TestServer.rowTexts(list, R.id.tv_name).get(34));
        // After 30 + 5 = 35 rows nothing older is left, so the footer hides.
        assertEquals(View.GONE, TestServer.footer(list).getVisibility());

        server.get().queueCommand(truck, "SPEED", "36");
        TestServer.pullDown(list);
        TestServer.waitFor(() -> TestServer.rows(list) == 36);
        assertEquals("SPEED 36", TestServer.rowTexts(list, R.id.tv_name).get(0));
        assertEquals("SPEED 35", TestServer.rowTexts(list, R.id.tv_name).get(1));
        // The count label shows how many records the pull-down added, here one, and a refresh time
        // has been saved to preferences.
        assertEquals("1 new", ((TextView) activity.findViewById(R.id.tv_count)).getText().toString());
        assertFalse(PrefsManager.getInstance().getString("CommandRecordRefreshTime").isEmpty());
    }

    @Test
    public void newerRecordsAndAReloadKeepTheOlderPagesReachable() {
        CommandRecord activity = openTruckRecords();
        LJListView list = (LJListView) activity.findViewById(R.id.lv);

        server.get().queueCommand(server.get().devices.get(102), "SPEED", "36");
        TestServer.pullDown(list);
        TestServer.waitFor(() -> TestServer.rows(list) == 31);
        // 31 rows: the new record was added above the first page, and the footer stays because the
        // five oldest records have not been loaded yet.
        assertEquals(View.VISIBLE, TestServer.footer(list).getVisibility());

        // Reload empties the list at once; a finger scrolls it before the reply.
        activity.findViewById(R.id.btn_right).performClick();
        // The scroll happens while the list is empty and the reply is still pending; the checks
        // below show paging survives it.
        list.scrollListBy(200);
        TestServer.waitFor(() -> TestServer.rows(list) == 30);
        // The reload brings back a fresh first page of 30 that now starts at SPEED 36, with the
        // older records still behind the footer.
        assertEquals("SPEED 36", TestServer.rowTexts(list, R.id.tv_name).get(0));
        assertEquals(View.VISIBLE, TestServer.footer(list).getVisibility());
    }
}
