package com.yw.aodiheng;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galletro.utils.AppConfig;
import com.galletro.utils.PrefsManager;
import com.yw.db.DeviceStore;
import com.yw.model.ProfileInfo;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.TrackerServer;

/**
 * The tracking-server stand-in for a test: {@code @Rule public TestServer server = new TestServer();}
 * starts a fresh one (demo fleet) before each test, points AppConfig's addresses at it and stops it
 * after. {@link #waitFor} runs the main looper until a reply has arrived. The other helpers are the
 * steps screen tests share: signing in, storing a device, reading and pulling a list.
 */
public class TestServer extends ExternalResource {

    /**
     * waitFor's limit: 10 s of wall time.
     */
    private static final long TIMEOUT_MS = 10000;

    private TrackerServer server;

    @Override
    protected void before() throws Throwable {
        // PrefsManager keeps the preferences of the first test's application: start from this one's.
        Field prefs = PrefsManager.class.getDeclaredField("instance");
        // The field is private. Nulling it makes the next getInstance() build from this test's
        // application.
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Port 0 gives each test a free port, so runs never clash over one.
        server = TrackerServer.start(0);
        // Set only after start, because the addresses carry the port that was picked.
        AppConfig.serverListUrl = server.serverListUrl();
        AppConfig.apiUrl = server.apiUrl();
        AppConfig.shareUrl = server.shareUrl();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The running stand-in, to read or change its state. */
    public TrackerServer get() {
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Drains once before the first check, so a condition that queued work already meets passes
        // without sleeping.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            // The time is only checked after the condition has failed, so a condition met at the
            // last moment still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the condition");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Stores the demo user's sign-in as Login does (LoginName, LoginPwd, LoginMode 2, SelectUserID 1). */
    public static PrefsManager signInAsDemo() {
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.putString("LoginName", "demo");
        prefs.putString("LoginPwd", "demo123");
        prefs.putInt("LoginMode", 2);
        prefs.putInt("SelectUserID", 1);
        return prefs;
    }

    /** Stores device id, of that model, in the device store. */
    public static void storeDevice(int id, int model) {
        ProfileInfo device = new ProfileInfo();
        device.setDeviceId(id);
        device.setModel(model);
        new DeviceStore().insertDevice(device);
    }

    /** How many rows the list shows between its headers and footers (refresh, load more). */
    public static int rows(ListView list) {
        // For example, 12 adapter items with one refresh header and one load-more footer give 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The text of view id in each of those rows, top to bottom. */
    public static List<String> rowTexts(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter build each row afresh. The text is what it
            // binds, not what is on screen.
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The load-more footer's text (tapping it loads more), in the list's last row. */
    public static View footer(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // This takes the adapter's last item as the footer and its first child as the text.
        return ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
    }

    /** A finger dragging the list down from its top, step by step, and letting go. */
    public static void pullDown(ListView list) {
        // The finger goes down at y 100, moves in 20 px steps to 400 and lifts there: a 300 px
        // drag. Event times reuse y as milliseconds.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 420, MotionEvent.ACTION_UP, 10, 400, 0));
    }
}
