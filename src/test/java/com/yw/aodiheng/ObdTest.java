/*
 * Exercises the three OBD screens, InstrumentDisplay, DataFlow and OBD, under Robolectric against
 * the OBD readings and fault list that the TestServer rule's TrackerServer holds for the selected
 * device. Each test opens a screen and waits until a field shows the server's value; for gauges it
 * idles the main looper two seconds so their sweep ends before gauge() captures the text they
 * draw. The dashboard test then changes the server's speed and rpm and drives the refresh
 * countdown through its handler. The scan test clears the faults and scans again to see the score
 * and count change.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The OBD screens of the demo van (device 101, model 78). */
@RunWith(RobolectricTestRunner.class)
public class ObdTest {

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void selectTheVan() {
        // Screens opened without a DeviceID extra, DataFlow and OBD here, show the van because of
        // this stored selection.
        PrefsManager.getInstance().putInt("SelectDeviceID", 101);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The figure a gauge draws once its sweep has run. */
    private static String gauge(View screen, int id) {
        // Only the drawText overload taking a String and two floats is overridden, so text drawn
        // through other overloads is not captured; pieces are joined with one space and nothing is
        // really drawn.
        final StringBuilder drawn = new StringBuilder();
        // The 200 by 200 bitmap only gives the canvas a backing; the view draws at whatever size
        // it was laid out with.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(drawn.length() == 0 ? "" : " ").append(text);
            }
        };
        screen.findViewById(id).draw(canvas);
        return drawn.toString();
    }

    @Test
    public void dashboardShowsTheGaugesAndReloadsWhenTheCountdownEnds() throws Exception {
        ActivityController<InstrumentDisplay> controller = Robolectric.buildActivity(InstrumentDisplay.class,
                new Intent(RuntimeEnvironment.getApplication(), InstrumentDisplay.class).putExtra("DeviceID", 101));
        InstrumentDisplay activity = controller.setup().get();
        View screen = activity.getWindow().getDecorView();
        // Waits for the first reply; the two idle seconds then let the gauge sweeps reach their
        // final values.
        TestServer.waitFor(() -> text(screen, R.id.tv_carSpeed).equals("42"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2100", text(screen, R.id.tv_engine_speed));
        assertEquals(-96.38f, screen.findViewById(R.id.iv_dot).getRotation(), 0.01f);
        assertEquals("13.8V", gauge(screen, R.id.cBar_battery_voltage).trim());
        assertEquals("35.0%", gauge(screen, R.id.cBar_engine_load).trim());
        assertEquals("6.4 ML/H", gauge(screen, R.id.cBar_instant_fuel));
        // Only the label's pattern is checked, since the seconds left depend on how many ticks
        // have already run.
        assertTrue(text(screen, R.id.textView_timeout).matches("Refresh in \\d+ s"));
        // Live data and the vehicle check open for the same device.
        screen.findViewById(R.id.btn_data_flow).performClick();
        // Both buttons pass the dashboard's own device id on to the screen they start.
        assertEquals(101, Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("DeviceID", -1));
        screen.findViewById(R.id.btn_vehicle_detection).performClick();
        assertEquals(101, Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("DeviceID", -1));

        // The van stops; the dashboard shows it once its 15 one-second ticks have run.
        server.get().devices.get(101).position.speed = 0;
        // New values go to the server only; the dashboard shows them only after its next reload.
        server.get().obd.get(101).rpm = 800;
        // refreshHandler is private, so it is read by reflection; each empty message counts one
        // tick, and the fifteenth ends the countdown and starts the reload.
        Field ticks = InstrumentDisplay.class.getDeclaredField("refreshHandler");
        ticks.setAccessible(true);
        for (int i = 0; i < 15; i++) {
            ((Handler) ticks.get(activity)).sendEmptyMessage(0);
        }
        TestServer.waitFor(() -> text(screen, R.id.tv_carSpeed).equals("0"));
        assertEquals("800", text(screen, R.id.tv_engine_speed));
        controller.pause();
    }

    @Test
    public void dataFlowShowsTheReadings() {
        // Opened with no DeviceID extra, so it uses the selected device 101.
        View screen = Robolectric.buildActivity(DataFlow.class).setup().get().getWindow().getDecorView();
        TestServer.waitFor(() -> text(screen, R.id.tv_battery_voltage).equals("13.8V"));
        assertEquals("88℃", text(screen, R.id.tv_coolant_temperature));
        assertEquals("45.0kpa", text(screen, R.id.tv_manifold_absolute_pressure));
        assertEquals("LSGJA52U000000101", text(screen, R.id.tv_VIN_code));
        assertEquals("48250km", text(screen, R.id.tv_total_mileage));
        assertEquals("410km", text(screen, R.id.tv_extension_mileage));
        assertEquals("62%", text(screen, R.id.tv_oil_percentage));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_you_liang).getVisibility());
        // Two idle seconds let the rev and speed circles sweep to their figures before they are
        // drawn.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2100.0 RPM", gauge(screen, R.id.circleBar_rev));
        assertEquals("42.0 Km/h", gauge(screen, R.id.circleBar_speed));
    }

    @Test
    public void dataFlowOfACarWithoutObdSaysSo() {
        // Device 102 has no OBD data: the screen reports no results in a toast, leaves the
        // readings at zero and keeps the fuel row visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataFlow.class).putExtra("DeviceID", 102);
        DataFlow activity = Robolectric.buildActivity(DataFlow.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Waits for any toast, since no field changes to mark the reply.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
        assertEquals("0V", text(screen, R.id.tv_battery_voltage));
        assertEquals("0%", text(screen, R.id.tv_oil_percentage));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_you_liang).getVisibility());
    }

    /** A system's row: its name, then its faults. */
    private static String system(ListView list, int row) {
        // A system's faults are the children of ll_child, one TextView per fault, appended after
        // the name with " | "; a system with no faults gives its name alone.
        ViewGroup item = (ViewGroup) list.getAdapter().getView(row, null, list);
        StringBuilder text = new StringBuilder(text(item, R.id.tv));
        ViewGroup faults = item.findViewById(R.id.ll_child);
        for (int i = 0; i < faults.getChildCount(); i++) {
            text.append(" | ").append(((TextView) faults.getChildAt(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void faultScanListsTheFaultsBySystemAndScansAgain() {
        // The scan starts on opening; it is complete once the state reads Check completed.
        ActivityController<OBD> controller = Robolectric.buildActivity(OBD.class).setup();
        View screen = controller.get().getWindow().getDecorView();
        TestServer.waitFor(() -> text(screen, R.id.tv_check_state).equals("Check completed"));
        // Three faults give 70 points here, and none give 100, as the rescan below checks.
        assertEquals("70 points", text(screen, R.id.tv_check_result));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_result).getVisibility());
        ListView list = screen.findViewById(R.id.lv);
        assertEquals("Power system | P0301 Cylinder 1 misfire detected"
                + " | P0420 Catalyst efficiency below threshold", system(list, 0));
        assertEquals("Body system", system(list, 1));
        assertEquals("Chassis system", system(list, 2));
        assertEquals("Network system | U0100 Lost communication with the engine control module", system(list, 3));

        // Finishing shows the fault count, three across the power and network systems.
        screen.findViewById(R.id.btn_finish).performClick();
        assertEquals("3", text(screen, R.id.tv_fault_num));
        server.get().obd.get(101).faults.clear();
        // ll_a is hidden at once on a rescan, before the server replies; the wait below catches
        // the new result.
        screen.findViewById(R.id.btn_test_again).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.ll_a).getVisibility());
        TestServer.waitFor(() -> text(screen, R.id.tv_check_state).equals("Check completed"));
        assertEquals("100 points", text(screen, R.id.tv_check_result));
        assertEquals("0", text(screen, R.id.tv_fault_num));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_noFailure).getVisibility());
        controller.destroy();
    }
}
