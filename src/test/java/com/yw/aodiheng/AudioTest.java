package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.galletro.utils.TimeUtil;
import com.yw.audio.MListView;
import com.yw.db.DeviceStore;
import com.yw.model.ProfileInfo;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Rule
    public TestServer server = new TestServer();

    private final List<ActivityController<Audio>> opened = new ArrayList<>();

    /** Pauses the screens, which stops their polling. */
    @After
    public void closeScreens() {
        for (ActivityController<Audio> controller : opened) {
            controller.pause();
        }
    }

    /** Signs in as the demo user, stores the device with its model and opens its voice screen. */
    private Audio open(int deviceId, int model) {
        PrefsManager.getInstance().putString2("LoginName", "demo");
        PrefsManager.getInstance().putString2("LoginPwd", "demo123");
        PrefsManager.getInstance().putInt2("LoginMode", 2);
        ProfileInfo device = new ProfileInfo();
        device.setVersion(deviceId);
        device.setLevel(model);
        new DeviceStore().insertDevice(device);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio.class).putExtra("DeviceID", deviceId);
        ActivityController<Audio> controller = Robolectric.buildActivity(Audio.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static int rows(MListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Each clip's bubble text (its length), top to bottom. */
    private static List<String> lengths(MListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> lengths = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            lengths.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_voice)).getText().toString());
        }
        return lengths;
    }

    private static TrackerServer.SentCommand lastCommand(TrackerServer server, int deviceId) {
        List<TrackerServer.SentCommand> queue = server.commandQueues.get(deviceId);
        return queue.get(queue.size() - 1);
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
    public void listsClipsOldestFirstAndPullsInOlderOnes() {
        // Device 103 holds three clips (15 s, 6 s, 30 s); thirty newer ones fill the first page.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        for (int i = 1; i <= 30; i++) {
            server.get().addVoiceClip(103, 1, 100 + i, now.minusMinutes(31 - i));
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MListView list = (MListView) open(103, 5016).findViewById(R.id.listview);
        TestServer.waitFor(() -> rows(list) == 30);
        assertEquals("101s", lengths(list).get(0));
        assertEquals("130s", lengths(list).get(29));

        // The list opens at the newest clip: scroll back to the top, then pull it down.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        pullDown(list);
        TestServer.waitFor(() -> rows(list) == 33);
        assertEquals(List.of("15s", "6s", "30s", "101s"), lengths(list).subList(0, 4));
    }

    @Test
    public void pollingPicksUpANewClip() {
        MListView list = (MListView) open(101, 78).findViewById(R.id.listview);
        TestServer.waitFor(() -> "No recordings".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(list));

        // The device uploads a clip; the screen asks for new ones every five seconds.
        TrackerServer.VoiceClip clip = server.get().addVoiceClip(101, 1, 6,
                LocalDateTime.now(ZoneOffset.UTC).withNano(0));
        TestServer.waitFor(() -> rows(list) == 1);
        TextView time = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.tv_time);
        assertEquals(TimeUtil.toLocalTime(clip.time.format(TrackerServer.UTC_TIME)), time.getText().toString());
    }

    @Test
    public void recordSendsTheCommandTheModelTakes() {
        open(101, 78).findViewById(R.id.btn_command).performClick();
        TestServer.waitFor(() -> "Command sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("REC", lastCommand(server.get(), 101).type);

        // Models 5016 and 107 ask how long to record; device 103 is offline, so the command waits.
        open(103, 5016).findViewById(R.id.btn_command).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) ((LinearLayout) dialog.findViewById(R.id.ll)).getChildAt(0)).setSelection(1);
        dialog.findViewById(R.id.btn_b).performClick();
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Device offline"));
        assertEquals("SREC", lastCommand(server.get(), 103).type);
        assertEquals("60", lastCommand(server.get(), 103).param);

        open(102, 162).findViewById(R.id.btn_command).performClick();
        TestServer.waitFor(() -> "Command sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("YSJSOUND", lastCommand(server.get(), 102).type);
    }
}
