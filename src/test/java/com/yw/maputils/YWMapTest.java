package com.yw.maputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YWMapTest {

    private static final int CONTAINER = 1;

    /** A plain activity with one container, as the screens have content_frame. */
    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(CONTAINER);
            setContentView(frame);
        }
    }

    private YWMap map;
    private View mapView;
    private boolean ready;
    private final List<String> asked = new ArrayList<String>();
    private TextView window;

    @Before
    public void addMap() {
        FragmentActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        window = new TextView(activity);
        window.setText("Car 8");
        map = new YWMap();
        Bundle args = new Bundle();
        args.putString("key", "");
        map.setArguments(args);
        map.setMapReadyListener(new YWMap.MapReadyListener() {
            @Override
            public void onMapReady() {
                ready = true;
            }
        });
        map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(String id) {
                asked.add(id);
                return window;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(CONTAINER, map).commit();
        ShadowLooper.idleMainLooper();
        mapView = map.getView();
        map.moveTo(0, 0, true);
        map.addMarker(0, 0, android.R.drawable.star_on, "7", false);
        map.addMarker(0, 0.005, android.R.drawable.star_on, "8", false);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void markerTapReachesTheListenerAndTogglesItsWindow() {
        final List<String> taps = new ArrayList<String>();
        map.setMarkerClickListener(new YWMap.MarkerClickListener() {
            @Override
            public boolean onMarkerClick(String id, boolean shown) {
                taps.add(id + " " + shown);
                return !shown;
            }
        });
        assertTrue(ready);
        // 0.005 degrees along the equator is 556.6 m; marker 8 stands that far east of the centre.
        double metres = map.getDistance(new YWLatLng(0, 0), new YWLatLng(0, 0.005));
        assertEquals(556.6, metres, 0.1);
        float x = (float) (mapView.getWidth() / 2.0 + map.metersToPixels((int) Math.round(metres), mapView));
        float y = mapView.getHeight() / 2f - 3;

        tap(x, y);
        assertEquals(Arrays.asList("8 false"), taps);
        assertSame(mapView, window.getParent());

        tap(x, y);
        assertEquals(Arrays.asList("8 false", "8 true"), taps);
        assertNull(window.getParent());
    }

    @Test
    public void openedInfoWindowShowsTheAdaptersViewOverItsMarker() {
        map.openInfoWindow(8);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("8"), asked);
        assertTrue(window.isShown());
        double markerX = mapView.getWidth() / 2.0 + map.metersToPixels(557, mapView);
        assertEquals(markerX, (window.getLeft() + window.getRight()) / 2.0, 1.5);
        assertTrue(window.getBottom() < mapView.getHeight() / 2);

        map.hideInfoWindow(7);
        assertTrue(window.isShown());
        map.clearMarkers();
        assertNull(window.getParent());
    }

    @Test
    public void cameraFitsThePointsAndTheRadius() {
        List<YWLatLng> points = Arrays.asList(new YWLatLng(22.50, 113.90), new YWLatLng(22.62, 114.05),
                new YWLatLng(22.55, 114.30));
        map.zoomToPoints(points);
        for (YWLatLng p : points)
            assertTrue(map.isPointVisible(p.latitude, p.longitude, mapView));
        map.zoomIn();
        assertFalse(map.isPointVisible(22.50, 113.90, mapView) && map.isPointVisible(22.55, 114.30, mapView));

        map.moveTo(22.55, 114.10, false);
        map.setZoom(map.getZoomForRadius(500));
        double diameter = map.metersToPixels(1000, mapView);
        int side = Math.min(mapView.getWidth(), mapView.getHeight());
        assertTrue(diameter <= side && diameter > 0.9 * side);
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
