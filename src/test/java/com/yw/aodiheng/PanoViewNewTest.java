/*
 * Opens PanoViewNew with the position the device screen last showed, and checks that the map
 * centre, its marker, the panorama text and the local DeviceCache all follow the van when the
 * server reports it elsewhere and the 15-second refresh runs.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.yw.db.DeviceCache;
import com.yw.maputils.YWMap;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PanoViewNewTest {

    @Rule
    public TestServer server = new TestServer();

    /** What the view draws: its text lines, then the description of the rest. */
    private static String drawn(View view) {
        // Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
        // out; LEGACY graphics mode lets ShadowCanvas record each text drawn and describe the
        // other drawing calls.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = Shadows.shadowOf(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            text.append(shadow.getDrawnTextEvent(i).text).append('\n');
        }
        return text + shadow.getDescription();
    }

    @Test
    public void showsTheDevicesPositionAndFollowsIt() {
        TestServer.signInAsDemo().putInt("SelectDeviceID", 101);
        // As MainDevice opens it: the position it last showed.
        Intent intent = new Intent(App.getInstance(), PanoViewNew.class).putExtra("lat", 22.5431)
                .putExtra("lng", 114.0579);
        PanoViewNew screen = Robolectric.buildActivity(PanoViewNew.class, intent).setup().get();
        View panorama = screen.findViewById(R.id.panorama_frame);
        YWMap map = (YWMap) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Waits for the panorama frame to be shown before anything is drawn or read.
        TestServer.waitFor(() -> panorama.isShown());

        assertEquals(22.5431, map.getCenterLatitude(), 1e-9);
        assertEquals(114.0579, map.getCenterLongitude(), 1e-9);
        // The marker drawable changes with the heading: this one goes with heading 90, the one
        // asserted after the move with heading 0.
        assertTrue(drawn(map.getView()).contains("drawable/m_sport_e"));
        String view = drawn(panorama);
        assertTrue(view, view.contains("22.543100, 114.057900\nheading 90\u00b0"));
        // The screen also stores the position it shows in the device cache.
        assertEquals(22.5431, new DeviceCache().getByDeviceId(101).getLatitude(), 1e-9);

        // The van reports from further north; the screen asks again after 15 s.
        server.get().devices.get(101).position = new TrackerServer.Position(
                LocalDateTime.now(ZoneOffset.UTC), 22.5612, 114.0583, 38, 0, "Move");
        // Idling 15 s of looper time fires the periodic request; the reply is then awaited until
        // the map re-centres.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestServer.waitFor(() -> map.getCenterLatitude() == 22.5612);

        assertEquals(114.0583, map.getCenterLongitude(), 1e-9);
        assertTrue(drawn(map.getView()).contains("drawable/m_sport_n"));
        view = drawn(panorama);
        assertTrue(view, view.contains("22.561200, 114.058300\nheading 0\u00b0"));
        assertEquals(22.5612, new DeviceCache().getByDeviceId(101).getLatitude(), 1e-9);
    }
}
