package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.yw.views.LJListView;

import java.util.ArrayList;
import java.util.List;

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

    private static int rows(LJListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The command names the list shows, top to bottom. */
    private static List<String> names(LJListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static TextView footer(LJListView list) {
        ListAdapter adapter = list.getAdapter();
        return (TextView) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
    }

    /** A finger dragging the list down from its top, step by step, and letting go. */
    private static void pullDown(ListView list) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 420, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    @Test
    public void loadsAPageThenOlderOnesThenNewerOnes() {
        PrefsManager.getInstance().putString2("LoginName", "demo");
        PrefsManager.getInstance().putString2("LoginPwd", "demo123");
        PrefsManager.getInstance().putInt2("LoginMode", 2);
        PrefsManager.getInstance().putInt2("SelectDeviceID", 102);
        TrackerServer.Device truck = server.get().devices.get(102);
        for (int i = 1; i <= 35; i++) {
            server.get().queueCommand(truck, "SPEED", String.valueOf(i));
        }

        // The phone is used by touch (a list then selects no row of its own).
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        CommandRecord activity = Robolectric.buildActivity(CommandRecord.class).setup().get();
        LJListView list = (LJListView) activity.findViewById(R.id.lv);
        TestServer.waitFor(() -> rows(list) == 30);
        assertEquals("SPEED 35", names(list).get(0));
        assertEquals("SPEED 6", names(list).get(29));
        assertEquals(View.VISIBLE, footer(list).getVisibility());

        footer(list).performClick();
        TestServer.waitFor(() -> rows(list) == 35);
        assertEquals("SPEED 1", names(list).get(34));
        assertEquals(View.GONE, footer(list).getVisibility());

        server.get().queueCommand(truck, "SPEED", "36");
        pullDown(list);
        TestServer.waitFor(() -> rows(list) == 36);
        assertEquals("SPEED 36", names(list).get(0));
        assertEquals("SPEED 35", names(list).get(1));
        assertEquals("1 new", ((TextView) activity.findViewById(R.id.tv_count)).getText().toString());
        assertFalse(PrefsManager.getInstance().getString("CommandRecordRefreshTime").isEmpty());
    }
}
