/*
 * Opens the Command screen for device 102, stored as model 160, and goes through its flow. First
 * the command list is fetched from the server, then a bare command is confirmed in a dialog with
 * the tv_value line and the btn_right button. A parameter form is then pre-filled, refused when a
 * required number is empty, and sent once it is filled. Last, the records button must pass the
 * device on.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    @Rule
    public TestServer server = new TestServer();

    private TrackerServer.SentCommand lastCommand() {
        List<TrackerServer.SentCommand> queue = server.get().commandQueues.get(102);
        return queue.get(queue.size() - 1);
    }

    @Test
    public void listsTheModelsCommandsAndSendsThem() {
        TestServer.signInAsDemo();
        TestServer.storeDevice(102, 160);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Command.class).putExtra("DeviceID", 102);
        Command activity = Robolectric.buildActivity(Command.class, intent).setup().get();

        // No set is cached yet: the screen fetches the formats and lists model 160's.
        ListView list = (ListView) activity.findViewById(R.id.lv);
        // Waits until the fetched list holds model 160's eight commands.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals("Restart", ((TextView) list.getAdapter().getView(3, null, list)
                .findViewById(R.id.tv_name)).getText().toString());

        // A bare command is sent once confirmed.
        Shadows.shadowOf(list).performItemClick(3);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog's second line, tv_value, carries the command's description.
        assertEquals("The device restarts and is offline for a minute.",
                ((TextView) confirm.findViewById(R.id.tv_value)).getText().toString());
        confirm.findViewById(R.id.btn_right).performClick();
        TestServer.waitFor(() -> "Command sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("RESET", lastCommand().type);

        // A form opens with the device's values ("on|3"); an empty required number is refused.
        Shadows.shadowOf(list).performItemClick(6);
        Dialog form = ShadowDialog.getLatestDialog();
        // The form is the first child of the ll container, and inside it labels and fields
        // alternate, so children 1 and 3 are the first and second fields.
        LinearLayout fields = (LinearLayout) ((LinearLayout) form.findViewById(R.id.ll)).getChildAt(0);
        Spinner alarm = (Spinner) fields.getChildAt(1);
        EditText sensitivity = (EditText) fields.getChildAt(3);
        // The fields start from the device's stored value "on|3", split on '|': "on" selects the
        // spinner item and "3" fills the number.
        assertEquals("on", alarm.getSelectedItem());
        assertEquals("3", sensitivity.getText().toString());
        alarm.setSelection(1);
        sensitivity.setText("");
        form.findViewById(R.id.btn_b).performClick();
        // The refusal shows a toast and queues nothing new, so the last command is still RESET.
        assertEquals("Please enter valid values", ShadowToast.getTextOfLatestToast());
        assertEquals("RESET", lastCommand().type);

        sensitivity.setText("4");
        form.findViewById(R.id.btn_b).performClick();
        TestServer.waitFor(() -> "SENSOR".equals(lastCommand().type));
        // Values are joined with '|' in field order: the spinner's second option "off" and the
        // number 4 give "off|4".
        assertEquals("off|4", lastCommand().param);

        // The records are the device's own.
        activity.findViewById(R.id.btn_right).performClick();
        // The records screen is started with the same device id.
        assertEquals(102, Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("DeviceID", -1));
    }
}
