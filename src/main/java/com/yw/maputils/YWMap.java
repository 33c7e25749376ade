package com.yw.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.yw.model.YWLatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The app's map. It keeps its markers, lines, camera and info window and draws them plainly on a
 * blank background, without map tiles: positions are projected with Web Mercator around the
 * camera, and the zoom is the scale (the world is 256 dp wide at zoom 0 and doubles per level).
 * The phone's position comes from LocationManager; distances and addresses from android.location.
 * The "key" argument the screens pass (blank, or a name) is meant for a map service; this renderer
 * reads none.
 */
public class YWMap extends Fragment {

    /** The phone's position, while locating is on. */
    public interface MapLocationListener {
        void onLocationChanged(double lat, double lng);
    }

    /** Called once the map has been laid out and can place markers and the camera. */
    public interface MapReadyListener {
        void onMapReady();
    }

    /**
     * A tap on a marker. shown tells whether the info window is open over a marker with this id;
     * return true to open it over the tapped marker, false to close it.
     */
    public interface MarkerClickListener {
        boolean onMarkerClick(String id, boolean shown);
    }

    /** Gives the view shown as a marker's info window, or null for none. */
    public interface InfoWindowAdapter {
        View getInfoWindow(String id);
    }

    /** An address found for a position; empty when none was found. Answered on the main thread. */
    public interface AddressListener {
        void onAddress(String address);
    }

    /** A tap on the open info window, with its marker's id as a number. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(int deviceId);
    }

    /** The camera's new centre after it moved or zoomed. */
    public interface OnCameraChangeListener {
        void onCameraChange(double lat, double lng);
    }

    /** A tap on the map away from the markers. */
    public interface OnMapClickListener {
        void onMapClick(double lat, double lng);
    }

    /**
     * setZoom keeps every zoom within [MIN_ZOOM, MAX_ZOOM]; DEFAULT_ZOOM lies inside.
     */
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 20;
    /** The zoom moveTo jumps to when asked. */
    static final float DEFAULT_ZOOM = 15;
    /** Length of the equator in metres (the Mercator sphere's radius is 6378137 m). */
    private static final double EQUATOR = 2 * Math.PI * 6378137;

    private double centerLat;
    private double centerLng;
    /**
     * The camera starts at 0, 0 at the widest zoom until moveTo or zoomToPoints runs.
     */
    private float zoom = MIN_ZOOM;
    private boolean satellite;
    private boolean gesturesEnabled = true;
    private boolean locateEnabled = true;
    private boolean zoomControlsEnabled = true;

    private final List<Marker> markers = new ArrayList<Marker>();
    private Marker myLocationMarker;
    private final List<Line> lines = new ArrayList<Line>();
    /**
     * Kept apart from lines so drawLine and clearLine touch only this line, and clearMarkers
     * removes both.
     */
    private List<YWLatLng> meLine;
    private String selectedId;
    /**
     * infoAnchor and infoView are set together by showInfoWindow and cleared together by
     * closeInfoWindow.
     */
    private Marker infoAnchor;
    private View infoView;

    private MapLocationListener locationListener;
    private MapReadyListener readyListener;
    private MarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;

    private MapCanvas mapView;
    private View zoomControls;

    /**
     * One listener for both providers, so a single removeUpdates stops both. GPS and network fixes
     * arrive interleaved.
     */
    private final LocationListener phoneListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationListener != null)
                locationListener.onLocationChanged(location.getLatitude(), location.getLongitude());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        mapView = new MapCanvas(context);
        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        Button in = new Button(context);
        in.setText("+");
        in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });
        Button out = new Button(context);
        out.setText("\u2212");
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
        controls.addView(in);
        controls.addView(out);
        zoomControls = controls;
        // Taken from the flag, since setZoomControlsEnabled may run before this view exists.
        zoomControls.setVisibility(zoomControlsEnabled ? View.VISIBLE : View.GONE);
        mapView.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        // An info window opened while there was no view is attached now.
        if (infoView != null)
            mapView.addInfoView(infoView);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        // Drops the info view from the old canvas. With mapView null, redraw and showInfoWindow
        // leave the view alone until onCreateView runs again; markers, lines and camera are kept.
        closeInfoWindow();
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates run only between onResume and onPause.
        startLocating();
    }

    @Override
    public void onPause() {
        stopLocating();
        super.onPause();
    }

    public void setOnMyLocationChangeListener(MapLocationListener listener) {
        locationListener = listener;
    }

    public void setMapReadyListener(MapReadyListener listener) {
        readyListener = listener;
    }

    public void setMarkerClickListener(MarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setYWMapOnClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Adds a marker with an icon. centred draws the icon centred on the point (a dot); otherwise
     * it stands on the point (a pin). Markers may share an id.
     */
    public void addMarker(double lat, double lng, int iconRes, String id, boolean centred) {
        // The icon drawable is loaded on the first draw, not here.
        markers.add(new Marker(lat, lng, iconRes, null, id, centred));
        redraw();
    }

    /** Adds a marker drawn as the given view. */
    public void addMarker(double lat, double lng, View view, String id, boolean centred) {
        // The view is not added as a child. It is measured and painted into the canvas on each
        // draw, so it receives no touches of its own.
        markers.add(new Marker(lat, lng, 0, view, id, centred));
        redraw();
    }

    /** Shows the phone's position with its title below, replacing the previous one. */
    public void addMyLocationMarker(double lat, double lng, int iconRes, String title, boolean centred) {
        // Its id is null and tap walks only markers, so it is never tapped, ringed or given an
        // info window.
        myLocationMarker = new Marker(lat, lng, iconRes, null, null, centred);
        myLocationMarker.title = title;
        redraw();
    }

    /** Removes the my-location marker. */
    public void clearMyLocationMarker() {
        myLocationMarker = null;
        redraw();
    }

    /** Removes every marker, the my-location marker and every line, and closes the info window. */
    public void clearMarkers() {
        markers.clear();
        myLocationMarker = null;
        lines.clear();
        meLine = null;
        closeInfoWindow();
        redraw();
    }

    /** Removes the markers with this id. */
    public void removeDeviceMarker(int id) {
        String key = String.valueOf(id);
        for (Iterator<Marker> it = markers.iterator(); it.hasNext();) {
            if (key.equals(it.next().id))
                it.remove();
        }
        // The window closes when its anchor marker is among those removed.
        if (infoAnchor != null && key.equals(infoAnchor.id))
            closeInfoWindow();
        redraw();
    }

    /** Draws the markers with this id above the others. */
    public void focusMarker(int id) {
        String key = String.valueOf(id);
        List<Marker> focused = new ArrayList<Marker>();
        for (Iterator<Marker> it = markers.iterator(); it.hasNext();) {
            Marker marker = it.next();
            if (key.equals(marker.id)) {
                focused.add(marker);
                it.remove();
            }
        }
        // Moved to the end of the list, so they draw last (on top) and tap finds them first; their
        // own order is kept.
        markers.addAll(focused);
        redraw();
    }

    /** Rings the markers with this id as the selected ones. */
    public void selectMarker(int id) {
        // Only one id is ringed at a time; selecting another id moves the ring.
        selectedId = String.valueOf(id);
        redraw();
    }

    /** focusMarker and selectMarker together. */
    public void highlightMarker(int id) {
        focusMarker(id);
        selectMarker(id);
    }

    /** Adds a line through the points; a null style draws the default line. */
    public void drawPolyline(List<YWLatLng> points, Paint style) {
        // The points are copied, so later changes to the caller's list do not move the line. The
        // Paint is used as given.
        lines.add(new Line(new ArrayList<YWLatLng>(points), style));
        redraw();
    }

    /** Adds a line between two points. */
    public void drawSegment(double lat1, double lng1, double lat2, double lng2) {
        lines.add(new Line(Arrays.asList(new YWLatLng(lat1, lng1), new YWLatLng(lat2, lng2)), null));
        redraw();
    }

    /** Draws the line from the phone to the device, replacing the previous one. */
    public void drawLine(YWLatLng me, YWLatLng device) {
        meLine = Arrays.asList(me, device);
        redraw();
    }

    public void clearLine() {
        meLine = null;
        redraw();
    }

    /** Centres the camera on the point; zoomToDefault also sets the default zoom. */
    public void moveTo(double lat, double lng, boolean zoomToDefault) {
        centerLat = lat;
        centerLng = lng;
        if (zoomToDefault)
            zoom = DEFAULT_ZOOM;
        // The camera listener is called even when nothing moved.
        cameraChanged();
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        // Clamped: zoomIn at 20 stays 20, and the camera listener is still called.
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        cameraChanged();
    }

    public void zoomIn() {
        setZoom(zoom + 1);
    }

    public void zoomOut() {
        setZoom(zoom - 1);
    }

    public double getCenterLatitude() {
        return centerLat;
    }

    public double getCenterLongitude() {
        return centerLng;
    }

    /** Centres and zooms the camera so that every point shows, with a margin. */
    public void zoomToPoints(List<YWLatLng> points) {
        // An empty list leaves the camera as it is.
        if (points.isEmpty())
            return;
        // Mercator x and y lie in [0, 1], so these inverted starts are replaced by the first
        // point.
        double minX = 1, maxX = 0, minY = 1, maxY = 0;
        for (YWLatLng p : points) {
            minX = Math.min(minX, mercatorX(p.longitude));
            maxX = Math.max(maxX, mercatorX(p.longitude));
            minY = Math.min(minY, mercatorY(p.latitude));
            maxY = Math.max(maxY, mercatorY(p.latitude));
        }
        // The centre is the midpoint in Mercator units, not the average latitude.
        centerLng = longitude((minX + maxX) / 2);
        centerLat = latitude((minY + maxY) / 2);
        // Needs the map laid out. A width of 0 gives scale 0 and clamps to MIN_ZOOM; points
        // sharing an x or y give Infinity on that side, so the other side decides, or MAX_ZOOM
        // when both are equal. The 0.8 leaves 10% on each edge. Example: points spanning 1/1024 of
        // the world across 1080 px at density 3 give 864 * 1024 / 768 = 1152, zoom about 10.17,
        // unless the height gives less.
        double scale = Math.min(0.8 * mapView.getWidth() / (maxX - minX),
                0.8 * mapView.getHeight() / (maxY - minY)) / (256 * density(mapView));
        setZoom((float) (Math.log(scale) / Math.log(2)));
    }

    /** The zoom at which a circle of this radius fills the shorter side of the map. */
    public float getZoomForRadius(int metres) {
        int side = Math.min(mapView.getWidth(), mapView.getHeight());
        // cos(latitude) shrinks the metres per world width away from the equator. Example: 500 m
        // at the equator on a 1080 px side at density 3 gives 1080 * 40075017 / (1000 * 768) ≈
        // 56355, zoom about 15.78.
        double scale = side * EQUATOR * Math.cos(Math.toRadians(centerLat))
                / (2.0 * metres * 256 * density(mapView));
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, (float) (Math.log(scale) / Math.log(2))));
    }

    /** The length in pixels of this many metres at the camera's centre. */
    public double metersToPixels(int metres, View view) {
        // worldSize / (EQUATOR * cos latitude) is pixels per metre. Example: zoom 15 at density 3
        // is 25165824 px / 40075017 m ≈ 0.628 px/m at the equator, so 100 m ≈ 63 px.
        return metres * worldSize(density(view)) / (EQUATOR * Math.cos(Math.toRadians(centerLat)));
    }

    /** Whether the point lies inside the container, taken as centred on the camera. */
    public boolean isPointVisible(double lat, double lng, View container) {
        // Uses the container's size and density, not the map view's.
        double[] p = project(lat, lng, container.getWidth(), container.getHeight(), density(container));
        return p[0] >= 0 && p[0] <= container.getWidth() && p[1] >= 0 && p[1] <= container.getHeight();
    }

    /** The distance in metres on the WGS84 ellipsoid. */
    public double getDistance(YWLatLng from, YWLatLng to) {
        float[] result = new float[1];
        // distanceBetween writes the distance into result[0] and needs an array of at least one
        // element.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0];
    }

    /**
     * Looks the position's address up through Geocoder on a background thread, in the language
     * of locale (such as "en_US"), and hands it to the listener on the main thread.
     */
    public void lookupAddress(final double lat, final double lng, String locale, final AddressListener listener) {
        // "en_US" becomes the language tag "en-US". requireContext throws IllegalStateException
        // unless the fragment is attached.
        final Geocoder geocoder = new Geocoder(requireContext().getApplicationContext(),
                Locale.forLanguageTag(locale.replace('_', '-')));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                try {
                    List<Address> found = geocoder.getFromLocation(lat, lng, 1);
                    // Only the first line of the first result is used.
                    if (found != null && !found.isEmpty())
                        address = found.get(0).getAddressLine(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException, no result or a result with no first line all give "".
                final String text = address == null ? "" : address;
                // Answered on the main thread, after the caller has stored what it asked about.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAddress(text);
                    }
                });
            }
        }).start();
    }

    /** Opens the adapter's info window over the last marker added with this id. */
    public void openInfoWindow(int id) {
        String key = String.valueOf(id);
        // Searched from the end, so the last-added marker with this id, the one drawn on top,
        // anchors the window.
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (key.equals(markers.get(i).id)) {
                showInfoWindow(markers.get(i));
                return;
            }
        }
    }

    public void hideInfoWindow(int id) {
        // Closes only when the open window belongs to a marker with this id.
        if (infoAnchor != null && String.valueOf(id).equals(infoAnchor.id))
            closeInfoWindow();
    }

    public void setSatellite(boolean satellite) {
        // Here satellite only changes the background colour and the title colour.
        this.satellite = satellite;
        redraw();
    }

    /** Lets the user pan and pinch the map. */
    public void setGesturesEnabled(boolean enabled) {
        // Read on every move and pinch; taps still work when gestures are off.
        gesturesEnabled = enabled;
    }

    /** Shows the map's own zoom buttons. */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        if (zoomControls != null)
            zoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** The plain map loads nothing, so it has no progress wheel to show or hide. */
    public void setLoading(boolean loading) {
    }

    /** Turns the phone's position updates on or off; they run while the map is resumed. */
    public void setLocateEnabled(boolean enabled) {
        locateEnabled = enabled;
        // startLocating does nothing unless the fragment is resumed, so enabling while paused
        // starts updates at the next onResume.
        if (enabled)
            startLocating();
        else
            stopLocating();
    }

    private void startLocating() {
        if (!locateEnabled || !isResumed())
            return;
        LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Each enabled provider reports at most every 5000 ms, with no minimum distance. A
            // provider off at this moment is not checked again until the next start.
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (manager.isProviderEnabled(provider))
                    manager.requestLocationUpdates(provider, 5000, 0, phoneListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // No location permission yet: the screens ask for it, and onResume tries again.
            e.printStackTrace();
        }
    }

    private void stopLocating() {
        // Without a context there is no LocationManager to ask.
        if (getContext() != null)
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(phoneListener);
    }

    private void showInfoWindow(Marker marker) {
        // Closing first means at most one info window is ever shown.
        closeInfoWindow();
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker.id);
        // With no adapter, or no view from it, the window stays closed.
        if (view == null)
            return;
        infoAnchor = marker;
        infoView = view;
        if (infoWindowClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the anchor at click time. Its id must be decimal text, or parseInt
                    // throws NumberFormatException.
                    infoWindowClickListener.onInfoWindowClick(Integer.parseInt(infoAnchor.id));
                }
            });
        }
        if (mapView != null)
            mapView.addInfoView(view);
    }

    private void closeInfoWindow() {
        // The view may already be detached, for example after its canvas was dropped.
        if (infoView != null && infoView.getParent() != null)
            ((ViewGroup) infoView.getParent()).removeView(infoView);
        infoView = null;
        infoAnchor = null;
    }

    private void cameraChanged() {
        redraw();
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(centerLat, centerLng);
    }

    private void redraw() {
        if (mapView != null) {
            // requestLayout is needed so onLayout moves the info window to its marker's new spot;
            // invalidate alone only repaints.
            mapView.requestLayout();
            mapView.invalidate();
        }
    }

    private static float density(View view) {
        return view.getResources().getDisplayMetrics().density;
    }

    private double worldSize(float density) {
        // Example: density 2 gives 512 px at zoom 0 and 4096 px at zoom 3.
        return 256 * density * Math.pow(2, zoom);
    }

    private static double mercatorX(double lng) {
        // -180 maps to 0 and 180 to 1.
        return (lng + 180) / 360;
    }

    private static double mercatorY(double lat) {
        // sin is clamped to ±0.9999 (about ±89.19°) so the poles do not give an infinite y. y
        // grows southward and is 0.5 at the equator.
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        // Inverse of mercatorY. y 0 gives about 85.05° and y 1 about -85.05°.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** Pixel position of a point in a view of this size centred on the camera. */
    private double[] project(double lat, double lng, int width, int height, float density) {
        double world = worldSize(density);
        // Screen y and Mercator y both grow downward, so no sign flip is needed.
        return new double[] { width / 2.0 + (mercatorX(lng) - mercatorX(centerLng)) * world,
                height / 2.0 + (mercatorY(lat) - mercatorY(centerLat)) * world };
    }

    private static class Marker {
        final double lat;
        final double lng;
        final int iconRes;
        final View view;
        final String id;
        final boolean centred;
        String title;
        /**
         * Loaded from iconRes on the first bounds call and kept.
         */
        Drawable icon;

        Marker(double lat, double lng, int iconRes, View view, String id, boolean centred) {
            this.lat = lat;
            this.lng = lng;
            this.iconRes = iconRes;
            this.view = view;
            this.id = id;
            this.centred = centred;
        }
    }

    private static class Line {
        final List<YWLatLng> points;
        final Paint style;

        Line(List<YWLatLng> points, Paint style) {
            this.points = points;
            this.style = style;
        }
    }

    /** The drawing surface: lines, markers, the info window over its marker, and touch. */
    private class MapCanvas extends FrameLayout {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector pinch;
        private final int slop;
        private float downX, downY, lastX, lastY;
        private boolean dragged;

        MapCanvas(Context context) {
            super(context);
            // A FrameLayout skips onDraw by default. Without this only the children would show.
            setWillNotDraw(false);
            float dp = density(this);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(4 * dp);
            trackPaint.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
            // set copies every setting of trackPaint, so the colour must be changed after it.
            mePaint.set(trackPaint);
            mePaint.setColor(Color.rgb(0xE0, 0x40, 0x30));
            ringPaint.set(trackPaint);
            ringPaint.setStrokeWidth(2 * dp);
            ringPaint.setColor(Color.rgb(0xF5, 0xA6, 0x23));
            textPaint.setTextSize(12 * dp);
            textPaint.setTextAlign(Paint.Align.CENTER);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (gesturesEnabled)
                        setZoom(zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                    // Returning true makes the detector measure the next factor from this event,
                    // so each step applies only the change since the last.
                    return true;
                }
            });
        }

        void addInfoView(View view) {
            // A view can have only one parent; addView throws IllegalStateException otherwise.
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Only the first size after 0×0 counts, so resizes do not repeat it. Posting runs the
            // listener after the layout pass, when getWidth and getHeight are set. A rebuilt view
            // starts at 0×0 again.
            if (oldw == 0 && oldh == 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (readyListener != null)
                            readyListener.onMapReady();
                    }
                });
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The parent check skips a view that was never attached or has been moved to another
            // canvas.
            if (infoView != null && infoView.getParent() == this) {
                Rect box = bounds(infoAnchor);
                int w = infoView.getMeasuredWidth();
                int h = infoView.getMeasuredHeight();
                // Centred above the marker's box. Example: box centre x 500, top 300 and a 200×100
                // view give 400, 200, 600, 300.
                infoView.layout(box.centerX() - w / 2, box.top - h, box.centerX() - w / 2 + w, box.top);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Lines go under markers, and the my-location marker is drawn last, on top.
            canvas.drawColor(satellite ? Color.rgb(0x2F, 0x3E, 0x2B) : Color.rgb(0xF2, 0xEF, 0xE9));
            for (Line line : lines)
                drawPath(canvas, line.points, line.style == null ? trackPaint : line.style);
            if (meLine != null)
                drawPath(canvas, meLine, mePaint);
            for (Marker marker : markers)
                drawMarker(canvas, marker);
            if (myLocationMarker != null)
                drawMarker(canvas, myLocationMarker);
        }

        private void drawPath(Canvas canvas, List<YWLatLng> points, Paint paint) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                double[] p = project(points.get(i).latitude, points.get(i).longitude, getWidth(), getHeight(),
                        density(this));
                if (i == 0)
                    path.moveTo((float) p[0], (float) p[1]);
                else
                    path.lineTo((float) p[0], (float) p[1]);
            }
            canvas.drawPath(path, paint);
        }

        private void drawMarker(Canvas canvas, Marker marker) {
            Rect box = bounds(marker);
            // The ring is drawn first so the icon covers its middle. Its radius is half the box's
            // longer side plus 4 dp.
            if (marker.id != null && marker.id.equals(selectedId))
                canvas.drawCircle(box.exactCenterX(), box.exactCenterY(),
                        Math.max(box.width(), box.height()) / 2f + 4 * density(this), ringPaint);
            if (marker.view != null) {
                canvas.save();
                canvas.translate(box.left, box.top);
                marker.view.draw(canvas);
                canvas.restore();
            } else {
                marker.icon.setBounds(box);
                marker.icon.draw(canvas);
            }
            if (marker.title != null) {
                textPaint.setColor(satellite ? Color.WHITE : Color.DKGRAY);
                canvas.drawText(marker.title, box.exactCenterX(), box.bottom + textPaint.getTextSize(), textPaint);
            }
        }

        /** Where the marker is drawn: its icon or view, centred on or standing on its point. */
        private Rect bounds(Marker marker) {
            int w, h;
            if (marker.view != null) {
                // Measured and laid out on every draw at its own wanted size.
                marker.view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                w = marker.view.getMeasuredWidth();
                h = marker.view.getMeasuredHeight();
                marker.view.layout(0, 0, w, h);
            } else {
                if (marker.icon == null)
                    marker.icon = getContext().getDrawable(marker.iconRes);
                w = marker.icon.getIntrinsicWidth();
                h = marker.icon.getIntrinsicHeight();
            }
            double[] p = project(marker.lat, marker.lng, getWidth(), getHeight(), density(this));
            int left = (int) Math.round(p[0] - w / 2.0);
            // Example: a 40×60 icon at point 500, 300 spans 480, 270 to 520, 330 when centred, or
            // 480, 240 to 520, 300 standing on the point.
            int top = (int) Math.round(marker.centred ? p[1] - h / 2.0 : p[1] - h);
            return new Rect(left, top, left + w, top + h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The pinch detector sees every event before the pan and tap handling.
            pinch.onTouchEvent(event);
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger marks a drag, so lifting does not count as a tap.
                dragged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement beyond the touch slop from the down point turns the gesture into a
                // drag.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop)
                    dragged = true;
                // Only one-finger moves pan. The last point is still updated during a pinch, so
                // panning after it does not jump.
                if (dragged && gesturesEnabled && event.getPointerCount() == 1)
                    panBy(lastX - event.getX(), lastY - event.getY());
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged)
                    tap(event.getX(), event.getY());
                break;
            default:
                break;
            }
            // Every event is consumed, so the canvas gets the whole gesture.
            return true;
        }

        private void panBy(float dx, float dy) {
            double world = worldSize(density(this));
            // Moving the finger right gives a negative dx, which moves the centre west.
            centerLng = longitude(mercatorX(centerLng) + dx / world);
            // y is kept within [0, 1], about ±85.05°.
            centerLat = latitude(Math.max(0, Math.min(1, mercatorY(centerLat) + dy / world)));
            cameraChanged();
        }

        private void tap(float x, float y) {
            // From the end, so the topmost drawn marker is hit first.
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                if (!bounds(marker).contains((int) x, (int) y))
                    continue;
                // shown is true when the window is open over any marker sharing this id.
                boolean shown = infoAnchor != null && marker.id.equals(infoAnchor.id);
                if (markerClickListener == null || markerClickListener.onMarkerClick(marker.id, shown))
                    showInfoWindow(marker);
                else
                    closeInfoWindow();
                return;
            }
            if (mapClickListener != null) {
                double world = worldSize(density(this));
                // The inverse of project for the tapped pixel.
                mapClickListener.onMapClick(latitude(mercatorY(centerLat) + (y - getHeight() / 2.0) / world),
                        longitude(mercatorX(centerLng) + (x - getWidth() / 2.0) / world));
            }
        }
    }
}
