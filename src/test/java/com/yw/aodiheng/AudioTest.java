package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.galletro.utils.TimeUtil;
import com.yw.audio.MListView;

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

    /**
     * Every screen opened is kept so closeScreens can pause it.
     */
    private final List<ActivityController<Audio>> opened = new ArrayList<>();

    /** Pauses the screens, which stops their polling. */
    @After
    public void closeScreens() {
        for (ActivityController<Audio> controller : opened) {
            // Without the pause a screen would keep polling the server after its test ends.
            controller.pause();
        }
    }

    /** Signs in as the demo user, stores the device with its model and opens its voice screen. */
    private Audio open(int deviceId, int model) {
        TestServer.signInAsDemo();
        TestServer.storeDevice(deviceId, model);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio.class).putExtra("DeviceID", deviceId);
        ActivityController<Audio> controller = Robolectric.buildActivity(Audio.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static TrackerServer.SentCommand lastCommand(TrackerServer server, int deviceId) {
        List<TrackerServer.SentCommand> queue = server.commandQueues.get(deviceId);
        // The last queued command is the one the screen sent most recently.
        return queue.get(queue.size() - 1);
    }

    @Test
    public void listsClipsOldestFirstAndPullsInOlderOnes() {
        // Device 103 holds three clips (15 s, 6 s, 30 s); thirty newer ones fill the first page.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        for (int i = 1; i <= 30; i++) {
            // Clip i lasts 100 + i seconds and is 31 - i minutes old, so 101s is the oldest of the
            // thirty and 130s the newest.
            server.get().addVoiceClip(103, 1, 100 + i, now.minusMinutes(31 - i));
        }
        // In touch mode the list selects no row of its own.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MListView list = (MListView) open(103, 107).findViewById(R.id.listview);
        // The first page holds only the thirty newest clips; the three older ones stay on the
        // server.
        TestServer.waitFor(() -> TestServer.rows(list) == 30);
        assertEquals("101s", TestServer.rowTexts(list, R.id.tv_voice).get(0));
        assertEquals("130s", TestServer.rowTexts(list, R.id.tv_voice).get(29));

        // The list opens at the newest clip: scroll back to the top, then pull it down.
        list.setSelection(0);
        // Lets the scroll to the top settle before the pull starts.
        ShadowLooper.idleMainLooper();
        TestServer.pullDown(list);
        TestServer.waitFor(() -> TestServer.rows(list) == 33);
        // The older clips go in above the first page, oldest first.
        assertEquals(List.of("15s", "6s", "30s", "101s"), TestServer.rowTexts(list, R.id.tv_voice).subList(0, 4));
    }

    @Test
    public void pollingPicksUpANewClip() {
        MListView list = (MListView) open(101, 78).findViewById(R.id.listview);
        // An empty first reply shows this toast and adds no rows.
        TestServer.waitFor(() -> "No recordings".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, TestServer.rows(list));

        // The device uploads a clip; the screen asks for new ones every five seconds.
        TrackerServer.VoiceClip clip = server.get().addVoiceClip(101, 1, 6,
                LocalDateTime.now(ZoneOffset.UTC).withNano(0));
        TestServer.waitFor(() -> TestServer.rows(list) == 1);
        // The row shows the clip's server time moved into the phone's zone.
        assertEquals(TimeUtil.toLocalTime(clip.time.format(TrackerServer.UTC_TIME)),
                TestServer.rowTexts(list, R.id.tv_time).get(0));
    }

    @Test
    public void recordSendsTheCommandTheModelTakes() {
        // The list's own reply may toast too, before or after the command's: look for the one wanted.
        open(101, 78).findViewById(R.id.btn_command).performClick();
        TestServer.waitFor(() -> ShadowToast.showedToast("Command sent"));
        assertEquals("REC", lastCommand(server.get(), 101).type);

        // Models 5016 and 107 ask how long to record; device 103 is offline, so the command waits.
        open(103, 107).findViewById(R.id.btn_command).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) ((LinearLayout) dialog.findViewById(R.id.ll)).getChildAt(0)).setSelection(1);
        dialog.findViewById(R.id.btn_b).performClick();
        TestServer.waitFor(() -> ShadowToast.showedToast(
                "Device offline: the command will be sent when it is online"));
        assertEquals("SREC", lastCommand(server.get(), 103).type);
        assertEquals("60", lastCommand(server.get(), 103).param);

        // Cleared so a "Command sent" toast from device 101 cannot satisfy the wait below.
        ShadowToast.reset();
        open(102, 162).findViewById(R.id.btn_command).performClick();
        TestServer.waitFor(() -> ShadowToast.showedToast("Command sent"));
        // Model 162 records with its own command.
        assertEquals("YSJSOUND", lastCommand(server.get(), 102).type);
    }
}
