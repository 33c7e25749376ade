/*
 * Drives the Command2 screen under Robolectric against the test server. Each test signs in, stores
 * a device and opens the screen, then waits for the progress dialog to close before tapping menu
 * rows. Each row opens an alert dialog whose custom view is filled in and confirmed. The checks
 * cover what lands in the server's command queue, which stored settings pre-fill the dialogs, the
 * six-row menu of device 103 with the screens it opens, and the text message sent for offline
 * activation.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class Command2Test {

    @Rule
    public TestServer server = new TestServer();

    /** Signs in as the demo user and opens the commands of the van, made a model 182 tracker. */
    private ListView open() {
        TestServer.signInAsDemo();
        // Both the server's record and the stored device are set to model 182, so the two agree on
        // the model.
        server.get().devices.get(101).model = 182;
        TestServer.storeDevice(101, 182);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Command2.class).putExtra("DeviceID", 101);
        Command2 activity = Robolectric.buildActivity(Command2.class, intent).setup().get();
        // The wait dialog stays up until the device's settings have arrived.
        TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** Taps the menu row, answering the dialog it opens with its custom view. */
    private static LinearLayout tap(ListView list, int row) {
        // Robolectric's shadow fires the item click; the dialog that the row opened is then the
        // latest alert dialog, and its custom view is returned.
        Shadows.shadowOf(list).performItemClick(row);
        return (LinearLayout) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void confirm() {
        // Presses the positive button, then runs the queued main-thread work so that the click's
        // effects are done before the test checks them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sendsACommandAndReportsTheDevicesAnswer() {
        ListView list = open();
        // Model 182 lists nine rows, and row 5 is the master number.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("Set master number", ((TextView) list.getAdapter().getView(5, null, list)
                .findViewById(R.id.textView_name)).getText().toString());

        ((EditText) tap(list, 5).getChildAt(0)).setText("5550199");
        confirm();
        TestServer.waitFor(() -> "Command sent".equals(ShadowToast.getTextOfLatestToast()));
        List<TrackerServer.SentCommand> queue = server.get().commandQueues.get(101);
        TrackerServer.SentCommand command = queue.get(queue.size() - 1);
        assertEquals("UR", command.type);
        assertEquals("5550199", command.param);
        // A response time on the queued command shows that the server recorded the device's
        // answer.
        assertNotNull(command.responseTime);
        // The waiting dialog closes (and the settings it re-reads load) once the answer is in.
        TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingDialogsOpenWithTheDevicesSettings() {
        // Settings stored on the server before the screen opens: WKMD 1 should select spinner
        // position 1 in row 0, MC 2 position 2 in row 3, and UR should fill row 5's text field.
        server.get().deviceSettings.get(101).put("WKMD", "1");
        server.get().deviceSettings.get(101).put("MC", "2");
        server.get().deviceSettings.get(101).put("UR", "5550177");
        ListView list = open();

        assertEquals(1, ((Spinner) tap(list, 0).getChildAt(0)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) tap(list, 3).getChildAt(0)).getSelectedItemPosition());
        assertEquals("5550177", ((EditText) tap(list, 5).getChildAt(0)).getText().toString());
    }

    @Test
    public void theTrailersMenuSavesItsCommandsAndOpensItsScreensForIt() {
        TestServer.signInAsDemo();
        // Device 103 is stored with the server's own model for it, which gives the six-row menu
        // tested below.
        TestServer.storeDevice(103, server.get().devices.get(103).model);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Command2.class).putExtra("DeviceID", 103);
        Command2 activity = Robolectric.buildActivity(Command2.class, intent).setup().get();
        TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(6, list.getAdapter().getCount());

        // The center number opens with the device's own; the offline trailer keeps the command.
        EditText center = (EditText) tap(list, 2).getChildAt(0);
        assertEquals("5550200", center.getText().toString());
        center.setText("5550199");
        confirm();
        // Here the screen answers with the command_save text, and the command, S7101, still joins
        // the device's queue.
        TestServer.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.command_save)));
        List<TrackerServer.SentCommand> queue = server.get().commandQueues.get(103);
        assertEquals("S7101", queue.get(queue.size() - 1).type);

        // Row 5 opens no dialog; it starts the Audio screen with the same device id, and the list
        // button below also passes that id on.
        Shadows.shadowOf(list).performItemClick(5);
        Intent audio = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio.class.getName(), audio.getComponent().getClassName());
        assertEquals(103, audio.getIntExtra("DeviceID", -1));
        activity.findViewById(R.id.button_list).performClick();
        assertEquals(103, Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("DeviceID", -1));
    }

    @Test
    public void offlineActivationTextsTheDevice() {
        ListView list = open();
        ((EditText) tap(list, 8).getChildAt(0)).setText("5550103");
        // Confirming sends the text through SmsManager to the number typed into row 8 and keeps
        // that number in preferences.
        confirm();

        ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals("5550103", sms.getDestinationAddress());
        assertEquals("LMT,0#", sms.getText());
        assertEquals("5550103", PrefsManager.getInstance().getString("offline_activation"));
    }
}
