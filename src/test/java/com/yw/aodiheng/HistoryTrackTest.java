/*
 * Plays back device history on HistoryTrack against the TestServer rule and checks it through the
 * views, preferences, the server's stored share links and the calls the map makes on a canvas.
 * open signs in, picks the device and builds the screen, and each step that sends a request is
 * followed by waitForReply, which waits for the latest wait dialog to close. Most tests step back
 * a day with btn_last before asserting on the player, its progress bar, the drawn map, the date
 * label and the history settings. drawnMap and count turn one draw pass into countable text of
 * paths and marker icons, and tapDay works out where a day sits in KCalendar's grid so the picker
 * can be driven by touch.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.galletro.utils.TimeUtil;
import com.yw.calendar.KCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.TrackerServer;

/**
 * History playback of the demo van (device 101), whose stand-in history holds a trip on each of
 * the last two days: 25 GPS fixes from 08:00 to 10:45 with a stop at 09:00, plus one LBS and one
 * WIFI fix. Yesterday's trip is always complete, so the tests play that day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HistoryTrackTest {

    /**
     * As a JUnit rule it wraps every test; server.get() gives the TrackerServer whose history and
     * share links the tests change and read.
     */
    @Rule
    public TestServer server = new TestServer();

    /**
     * Set by open; every helper that reads the screen needs open to have run first.
     */
    private HistoryTrack screen;

    /** Signs in as user demo, as Login stores it, and opens the device's history. */
    private void open(int deviceId) {
        PrefsManager prefs = TestServer.signInAsDemo();
        // The device is stored as the selected one as well as passed in the intent's DeviceID
        // extra.
        prefs.putInt("SelectDeviceID", deviceId);
        prefs.putString("MapType", "Google");
        Intent intent = new Intent(App.getInstance(), HistoryTrack.class).putExtra("DeviceID", deviceId);
        screen = Robolectric.buildActivity(HistoryTrack.class, intent).setup().get();
        // Opening the screen already requests today's history, so the test waits for that reply
        // before going on.
        waitForReply();
    }

    /** Until the wait dialog of the last request is gone. */
    private static void waitForReply() {
        // Needs some dialog to have been shown already, since getLatestDialog returns null before
        // any has been.
        TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** The player under the map (the info window has an ll_bottom of its own). */
    private View player() {
        return (View) screen.findViewById(R.id.cb_play_stop).getParent();
    }

    private SeekBar progress() {
        return screen.findViewById(R.id.sb_progress);
    }

    private String dateLabel() {
        return ((TextView) screen.findViewById(R.id.btn_date)).getText().toString();
    }

    /** The day before today, "yyyy/MM/dd". */
    private static String yesterday() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // A fixed US locale keeps the digits and slashes in the form the date label uses.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(day.getTime());
    }

    /** What the map draws: its lines, then one "resource:...drawable/<icon>" line per marker. */
    private String drawnMap() {
        View map = screen.findViewById(R.id.content_frame);
        // The bitmap takes the map's own size; in the LEGACY graphics mode set on the class, the
        // shadow canvas records each draw call as text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return Shadows.shadowOf(canvas).getDescription();
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so n matches always give n+1 pieces: "a,b,"
        // split on "," is ["a", "b", ""], length 3, count 2. The part is a regular expression,
        // which is why callers escape the bracket in "Path \\[".
        return text.split(part, -1).length - 1;
    }

    @Test
    public void playsADayToItsEnd() {
        open(101);
        click(R.id.btn_last);
        waitForReply();
        assertTrue(player().isShown());
        // 25 GPS fixes are indexed 0 to 24, so the bar's maximum is 24.
        assertEquals(24, progress().getMax());

        ((SeekBar) screen.findViewById(R.id.sb_speed)).setProgress(100);
        CheckBox play = screen.findViewById(R.id.cb_play_stop);
        play.performClick();
        // Playback unticks the play box itself when it reaches the last fix, so waiting on that
        // waits for the whole run.
        TestServer.waitFor(() -> !play.isChecked());

        assertEquals(24, progress().getProgress());
        // The info window follows the device to its last fix: back home, stopped, heading west.
        String info = ((TextView) screen.findViewById(R.id.tv_content)).getText().toString();
        assertTrue(info, info.contains(screen.getString(R.string.time) + screen.getString(R.string.mh) + "10:45:00"));
        assertTrue(info, info.contains(screen.getString(R.string.due_west)));
        assertTrue(info, info.contains("64.08km"));
        String map = drawnMap();
        // 24 paths, one fewer than the 25 fixes, and one each of the start, end and middle
        // markers.
        assertEquals(24, count(map, "Path \\["));
        assertEquals(1, count(map, "drawable/start_point"));
        assertEquals(1, count(map, "drawable/end_point"));
        assertEquals(1, count(map, "drawable/midd_point"));
        assertEquals(1, count(map, "drawable/m_static_w"));
    }

    @Test
    public void goesToThePreviousAndNextDayAndToADayPickedInTheCalendar() {
        open(101);
        // Today's label is the date followed by the today_kh string.
        String today = TimeUtil.getToday() + screen.getString(R.string.today_kh);
        assertEquals(today, dateLabel());

        click(R.id.btn_last);
        // The label changes at once; the reply, and with it the player, follows only after
        // waitForReply.
        assertEquals(yesterday(), dateLabel());
        waitForReply();
        assertTrue(player().isShown());
        assertEquals(24, progress().getMax());

        click(R.id.btn_date);
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // The date button starts CalendarView for a result; the test builds the picker from the
        // recorded intent.
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        CalendarView picker = Robolectric.buildActivity(CalendarView.class, asked).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        KCalendar calendar = picker.findViewById(R.id.calendar);
        // KCalendar counts months from 1 and Calendar.MONTH from 0, hence the +1; when today is
        // the 1st, yesterday lies in the previous month, so the picker is stepped back once.
        if (calendar.getCalendarMonth() != day.get(Calendar.MONTH) + 1) {
            picker.findViewById(R.id.btn_last_month).performClick();
        }
        TextView month = picker.findViewById(R.id.tv_calendar_month);
        assertEquals(day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1), month.getText().toString());
        tapDay(calendar, day);

        // Tapping a day finishes the picker with RESULT_OK and the chosen date.
        assertTrue(picker.isFinishing());
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        shadow.receiveResult(asked, Activity.RESULT_OK, result);
        assertEquals(yesterday(), dateLabel());
        // After the result the player hides until the reload for that day answers.
        assertFalse(player().isShown());
        waitForReply();
        assertTrue(player().isShown());
        assertEquals(24, progress().getMax());

        click(R.id.btn_next);
        assertEquals(today, dateLabel());
        assertFalse(player().isShown());
        waitForReply();
        // A second btn_next on today leaves the label at today.
        click(R.id.btn_next);
        assertEquals(today, dateLabel());
    }

    /** Taps the day's cell in KCalendar's six-week grid under its weekday row. */
    private static void tapDay(KCalendar calendar, Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cells before day 1 in its first week, counted from the calendar's first day of the week:
        // a month starting on Wednesday (4) with weeks from Sunday (1) gives (4 - 1 + 7) % 7 = 3.
        int lead = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
        // With 3 leading cells, the 10th is cell 3 + 10 - 1 = 12.
        int cell = lead + day.get(Calendar.DAY_OF_MONTH) - 1;
        float cellWidth = calendar.getWidth() / 7f;
        // The height covers six week rows plus a weekday row 0.6 of a row tall, hence 6.6.
        float cellHeight = calendar.getHeight() / 6.6f;
        float x = (cell % 7 + 0.5f) * cellWidth;
        // Cell 12 lies at column 12 % 7 = 5 and row 12 / 7 = 1, so the tap lands at x = 5.5 cell
        // widths and y = (1 + 0.6 + 0.5) = 2.1 cell heights, past the weekday row and in the
        // middle of the cell.
        float y = (cell / 7 + 0.6f + 0.5f) * cellHeight;
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aDayWithoutDataSaysSo() {
        // The trailer tag has been offline for two days: nothing today.
        open(103);

        // The opening request for today returns nothing, so the screen shows the no_data toast and
        // keeps the player hidden.
        assertEquals(screen.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertFalse(player().isShown());
    }

    @Test
    public void aReloadThatFindsNoDataHidesThePlayer() {
        open(101);
        click(R.id.btn_last);
        waitForReply();
        assertTrue(player().isShown());

        // Emptying the device's history on the server makes the next reload come back with no
        // fixes.
        server.get().history.get(101).clear();
        click(R.id.btn_right);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cb_lbs).performClick();
        // Ticking LBS and confirming the settings dialog sends a new request for the same day.
        dialog.findViewById(R.id.btn_b).performClick();
        waitForReply();

        assertEquals(screen.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertFalse(player().isShown());
    }

    @Test
    public void changesTheHistorySettings() {
        open(101);
        click(R.id.btn_last);
        waitForReply();
        // By default no fix is drawn as a dot.
        assertEquals(0, count(drawnMap(), "drawable/history_point"));

        click(R.id.btn_right);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox lbs = dialog.findViewById(R.id.cb_lbs);
        CheckBox dots = dialog.findViewById(R.id.cb_draw_dot);
        assertFalse(lbs.isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.cb_follow)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.cb_draw_line)).isChecked());
        assertFalse(dots.isChecked());
        lbs.performClick();
        dots.performClick();
        dialog.findViewById(R.id.btn_b).performClick();
        // Confirming closes the dialog before the reload's reply arrives.
        assertFalse(dialog.isShowing());
        waitForReply();

        // The LBS fix joins the GPS ones, and every fix is drawn as a dot.
        assertEquals(25, progress().getMax());
        // 25 GPS fixes plus the LBS one make 26 fixes, so the bar's maximum is 25 and 26 dots are
        // drawn.
        assertEquals(26, count(drawnMap(), "drawable/history_point"));
        PrefsManager prefs = PrefsManager.getInstance();
        // Ticked LBS and dots read 1 while WIFI, never ticked, reads 2, so 2 marks an unticked
        // setting and 1 a ticked one.
        assertEquals(1, prefs.getLoginModeValue("IsLBS", 1));
        assertEquals(2, prefs.getLoginModeValue("IsWIFI", 1));
        assertEquals(1, prefs.getLoginModeValue("IsDrawDot", 1));
        assertEquals(1, prefs.getLoginModeValue("IsDrawLine", 1));
    }

    /** Sharing is offered on Chinese-language phones only. */
    @Test
    @Config(qualifiers = "zh")
    public void createsAndRevokesAShareLink() {
        open(101);
        click(R.id.btn_last);
        waitForReply();

        click(R.id.btn_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first duration option leads to a stored term of 24 and typeId 1.
        dialog.findViewById(R.id.rbtn_d1).performClick();
        dialog.findViewById(R.id.btn_b).performClick();
        waitForReply();

        assertEquals(1, server.get().shareLinks.size());
        TrackerServer.ShareLink link = server.get().shareLinks.get(0);
        assertEquals(101, link.deviceId);
        assertEquals(1, link.typeId);
        assertEquals(24, link.term);
        // The link starts at midnight of the day shown, sent as milliseconds in a string.
        assertEquals(String.valueOf(TimeUtil.toMillis(yesterday() + " 00:00:00")), link.startTime);
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        // The share text is offered through a chooser whose EXTRA_INTENT carries the real share
        // intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("History of Delivery Van on " + yesterday() + ": " + link.url,
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.btn_share);
        // Clearing from the share dialog asks for confirmation first; only the right button
        // revokes the link.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_clear).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.clear_share_PS),
                ((TextView) confirm.findViewById(R.id.tv_message)).getText().toString());
        confirm.findViewById(R.id.btn_right).performClick();
        waitForReply();

        assertEquals(screen.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertTrue(server.get().shareLinks.isEmpty());
    }
}
