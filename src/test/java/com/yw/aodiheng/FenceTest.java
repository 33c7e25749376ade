/*
 * Drives the geofence list (Fence) and editor (FenceEdit) for device 101 against the TestServer
 * rule, whose TrackerServer exposes the stored fences the assertions read. Each test signs in
 * through the @Before hook, builds screens with Robolectric and waits for the server's replies
 * with TestServer.waitFor before asserting. Results travel as the app passes them: the list starts
 * the editor for a result and the test hands the editor's result code back, and the editor starts
 * SearchAddress and receives its result intent. The HarbourGeocoder shadow gives the address
 * search fixed hits, so the resulting markers sit at known positions.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.yw.db.DeviceCache;
import com.yw.model.MarkerOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class FenceTest {

    /**
     * As a JUnit rule it wraps every test; server.get() returns the TrackerServer whose stored
     * data the tests inspect.
     */
    @Rule
    public TestServer server = new TestServer();

    /** Signed in as user demo, whose device 101 has the fences "Harbour Depot" and "Home". */
    @Before
    public void signIn() {
        PrefsManager prefs = TestServer.signInAsDemo();
        // The map choice is written right after sign-in, so it is in place before any screen is
        // built.
        prefs.putString("MapType", "Google");
        prefs.putInt("MapTypeInt", 3);
    }

    private static Fence openFences() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Fence.class).putExtra("DeviceID", 101);
        Fence screen = Robolectric.buildActivity(Fence.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.lv);
        // The list fills only when the fence reply arrives, so a non-zero count is what makes the
        // returned screen ready to read.
        TestServer.waitFor(() -> list.getCount() > 0);
        return screen;
    }

    private static TextView rowText(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter with a null convertView instead of reading a
        // child, so a row can be read even if the ListView has not laid it out.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static FenceEdit openEditor(Intent intent) {
        FenceEdit editor = Robolectric.buildActivity(FenceEdit.class, intent).setup().get();
        // Runs the tasks the editor posted to the main looper during setup before the test touches
        // it.
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private TrackerServer.Fence storedFence(String name) {
        // Scans every stored fence by name and returns the first match; the null result when none
        // matches is how the delete test proves removal.
        for (TrackerServer.Fence fence : server.get().fences.values()) {
            if (fence.name.equals(name)) {
                return fence;
            }
        }
        return null;
    }

    @Test
    public void listsTheDevicesFences() {
        ListView list = openFences().findViewById(R.id.lv);

        assertEquals(2, list.getCount());
        assertEquals("Harbour Depot", rowText(list, 0, R.id.tv_name).getText().toString());
        // Coordinates show four decimals and the radius a whole number; below, the type and entry
        // icons are checked by the drawable resource each was created from.
        assertEquals("22.5450", rowText(list, 0, R.id.tv_lat).getText().toString());
        assertEquals("114.0600", rowText(list, 0, R.id.tv_lng).getText().toString());
        assertEquals("500", rowText(list, 0, R.id.tv_radius).getText().toString());
        ImageView type = list.getAdapter().getView(0, null, list).findViewById(R.id.iv_type);
        assertEquals(R.drawable.ic_company, shadowOf(type.getDrawable()).getCreatedFromResId());
        ImageView entry = list.getAdapter().getView(1, null, list).findViewById(R.id.iv_entry);
        assertEquals(R.drawable.entry_off, shadowOf(entry.getDrawable()).getCreatedFromResId());
        assertEquals("Home", rowText(list, 1, R.id.tv_name).getText().toString());
    }

    @Test
    public void longPressAndConfirmDeletesAFence() {
        ListView list = openFences().findViewById(R.id.lv);

        // Calls the long-click listener directly for row 1 (Home); it opens a confirm dialog whose
        // right button deletes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // The row goes only once the server has answered, so the test waits for the count to drop
        // from 2 to 1.
        TestServer.waitFor(() -> list.getCount() == 1);

        assertEquals("Harbour Depot", rowText(list, 0, R.id.tv_name).getText().toString());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertNull(storedFence("Home"));
    }

    @Test
    public void addsAFenceAtTheMapCentreAndAnEmptyNameSendsNothing() {
        MarkerOptions van = new MarkerOptions();
        van.setDeviceId(101);
        van.setLatitude(22.5431);
        van.setLongitude(114.0579);
        van.setCarNowStatus("Move");
        van.setCourse("due east");
        // Caching the van's position gives the editor its map centre; the new fence's stored
        // coordinates are compared with these values below.
        new DeviceCache().save(van);
        FenceEdit editor = openEditor(new Intent(RuntimeEnvironment.getApplication(), FenceEdit.class)
                .putExtra("DeviceID", 101));
        assertEquals("Add geofence", ((TextView) editor.findViewById(R.id.tv_title)).getText().toString());

        // Saving with the name still empty must neither open any dialog nor close the editor.
        editor.findViewById(R.id.btn_right).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.et_name)).setText("School");
        // Ticking home gives stored type 1 and leaves other unticked.
        editor.findViewById(R.id.cb_home).performClick();
        ((SeekBar) editor.findViewById(R.id.sb_radius)).setProgress(400);
        editor.findViewById(R.id.cb_entry).performClick();
        // A bar progress of 400 reads as a 500 m radius, and 500 is also what the server stores.
        assertEquals("Radius: 500m", ((TextView) editor.findViewById(R.id.tv_radius)).getText().toString());
        assertFalse(((CheckBox) editor.findViewById(R.id.cb_other)).isChecked());
        editor.findViewById(R.id.btn_right).performClick();
        // The editor finishes only after the server accepts the fence, so waiting on isFinishing
        // also waits for the save.
        TestServer.waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        TrackerServer.Fence school = storedFence("School");
        assertEquals(101, school.deviceId);
        assertEquals(1, school.type);
        assertEquals(500, school.radius);
        assertTrue(school.entry);
        assertFalse(school.exit);
        assertEquals(22.5431, school.latitude, 1e-9);
        assertEquals(114.0579, school.longitude, 1e-9);
    }

    @Test
    public void editsAFenceAndTheListShowsTheChange() {
        Fence screen = openFences();
        ListView list = screen.findViewById(R.id.lv);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping row 0 starts FenceEdit for a result; Robolectric only records the intent, so the
        // test builds the editor from it.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        FenceEdit editor = openEditor(request);
        EditText name = editor.findViewById(R.id.et_name);
        assertEquals("Edit geofence", ((TextView) editor.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Harbour Depot", name.getText().toString());
        assertTrue(((CheckBox) editor.findViewById(R.id.cb_company)).isChecked());
        assertTrue(((CheckBox) editor.findViewById(R.id.cb_exit)).isChecked());

        name.setText("Main Depot");
        editor.findViewById(R.id.cb_other).performClick();
        editor.findViewById(R.id.cb_exit).performClick();
        editor.findViewById(R.id.btn_right).performClick();
        TestServer.waitFor(editor::isFinishing);
        // Hands the editor's result code back to the list as the framework would, after which the
        // list shows the edited name.
        shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), null);
        // A touch meanwhile puts the screen in touch mode, which lays the rows out again.
        list.onTouchModeChanged(true);
        // Waits until the adapter has rows again and the first one reads the new name.
        TestServer.waitFor(() -> list.getAdapter().getCount() > 0
                && "Main Depot".equals(rowText(list, 0, R.id.tv_name).getText().toString()));

        assertEquals(2, list.getCount());
        // The edit keeps the fence under key 1; ticking other makes type 0 and unticking exit
        // clears it, while radius and latitude stay as they were.
        TrackerServer.Fence depot = server.get().fences.get(1);
        assertEquals("Main Depot", depot.name);
        assertEquals(0, depot.type);
        assertEquals(500, depot.radius);
        assertFalse(depot.exit);
        assertEquals(22.5450, depot.latitude, 1e-9);
    }

    @Test
    @Config(shadows = HarbourGeocoder.class)
    public void searchedAddressesComeBackAsMarkersOnTheFenceMap() {
        FenceEdit editor = openEditor(new Intent(RuntimeEnvironment.getApplication(), FenceEdit.class)
                .putExtra("DeviceID", 101));
        editor.findViewById(R.id.btn_search).performClick();
        // The search button starts SearchAddress for a result; the test builds that activity from
        // the recorded intent.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        SearchAddress search = Robolectric.buildActivity(SearchAddress.class, request).setup().get();

        ((EditText) search.findViewById(R.id.et_search)).setText("Harbour Road");
        search.findViewById(R.id.btn_search).performClick();
        TestServer.waitFor(search::isFinishing);
        // Passes both the result code and the result intent, which carries the found places, back
        // to the editor.
        shadowOf(editor).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper();

        // The camera frames both places; a tap on the west one opens its name over it.
        assertEquals(22.5431, editor.map.getCenterLatitude(), 1e-6);
        // Both places share latitude 22.5431, and the centre longitude is their midpoint:
        // (114.0579 + 114.0629) / 2 = 114.0604.
        assertEquals(114.0604, editor.map.getCenterLongitude(), 1e-6);
        View mapView = editor.map.getView();
        // World width in pixels at the current zoom: 256-pixel tiles times screen density times 2
        // to the zoom.
        double world = 256 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, editor.map.getZoom());
        // The west place lies 114.0604 - 114.0579 = 0.0025 degrees west of centre, so x moves left
        // from the view's middle by 0.0025/360 of the world width.
        float x = (float) (mapView.getWidth() / 2.0 - 0.0025 / 360 * world);
        float y = mapView.getHeight() / 2f - 3;
        // A down and an up ten milliseconds later at the same point make a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The info window is looked up inside the map view, where it opens over the tapped marker.
        TextView window = mapView.findViewById(R.id.tv_content);
        assertEquals("1 Harbour Road", window.getText().toString());
    }

    private static Address place(String line, double lat, double lng) {
        // Builds an address with one address line and a position, the fields the search result and
        // markers use.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /** The phone's geocoder, which knows two places on Harbour Road. */
    @Implements(Geocoder.class)
    public static class HarbourGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Returns the same two places for any query and any maximum, west one first; they lie
            // 0.005 degrees of longitude apart.
            return Arrays.asList(place("1 Harbour Road", 22.5431, 114.0579), place("9 Harbour Road", 22.5431, 114.0629));
        }
    }
}
