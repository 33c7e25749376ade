/*
 * Tests UserInfo, which shows the demo user's profile from the server, edits a field, and sets a
 * new head photo through camera or gallery and crop before uploading it, plus DeviceInfo with
 * EditInfo for a device's fields. The user row inserted in UserStore before each test goes with
 * the name the profile shows, while the email and other fields come from the TrackerServer of the
 * TestServer rule. Each test checks a change on screen, on the server and, where the screen keeps
 * it, in the local stores.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.yw.db.DeviceStore;
import com.yw.db.UserStore;
import com.yw.model.ProfileInfo;
import com.yw.model.TripRecord;
import com.yw.views.EditDialog;
import com.yw.views.MessageDialog;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.TrackerServer;

/** The user's profile and photo, and a device's details, of user demo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public TestServer server = new TestServer();

    /** Signed in as user demo (UserID 1), stored as Login stores it. */
    @Before
    public void signIn() {
        TestServer.signInAsDemo();
        // Demo Fleet is the name the profile is then expected to show.
        TripRecord user = new TripRecord();
        user.setUserId(1);
        user.setUserName("Demo Fleet");
        new UserStore().insert(user);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static UserInfo openProfile() {
        // Waiting for the server's email makes sure the profile reply has been applied before
        // fields are read.
        UserInfo screen = Robolectric.buildActivity(UserInfo.class).setup().get();
        TestServer.waitFor(() -> text(screen, R.id.tv_email).equals("demo@example.com"));
        return screen;
    }

    @Test
    public void profileShowsTheUserAndChangesAField() {
        UserInfo screen = openProfile();
        assertEquals("Demo Fleet", text(screen, R.id.tv_name));
        assertEquals("Alex Morgan", text(screen, R.id.tv_contacts));
        assertEquals("5550100", text(screen, R.id.tv_phone_no));
        assertEquals("1 Harbour Road", text(screen, R.id.tv_address));

        screen.findViewById(R.id.rl_email).performClick();
        // The dialog opens filled with the current email; confirming it sends the new one.
        EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
        assertEquals("demo@example.com", dialog.inputView.getText().toString());
        dialog.inputView.setText("fleet@example.com");
        dialog.findViewById(R.id.btn_right).performClick();

        // After the reply the server holds the new email while other fields such as the first name
        // keep their values, and the local user record has the new email too.
        TestServer.waitFor(() -> text(screen, R.id.tv_email).equals("fleet@example.com"));
        assertEquals("fleet@example.com", server.get().users.get(1).email);
        assertEquals("Alex Morgan", server.get().users.get(1).firstName);
        assertEquals("fleet@example.com", new UserStore().getUser(1).getPrimaryEmail());
    }

    @Test
    public void newPhotoIsUploadedAndShown() throws Exception {
        UserInfo screen = openProfile();
        ShadowActivity shadow = Shadows.shadowOf(screen);

        // The camera, left without a photo, changes nothing.
        screen.findViewById(R.id.iv_head).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).leftButton.performClick();
        // The left button starts the camera; a cancelled result must start nothing further, so no
        // crop follows.
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());
        // Nor does one that answers OK without having written its photo.
        screen.findViewById(R.id.iv_head).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).leftButton.performClick();
        // RESULT_OK with no data and no photo written must not start a crop either.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(shadow.getNextStartedActivityForResult());

        // A photo from the gallery, cropped, is shown and uploaded.
        screen.findViewById(R.id.iv_head).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).rightButton.performClick();
        // The right button opens the gallery with request code 1, and the picked Uri is handed on
        // as the crop's data.
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(1, gallery.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        Bitmap photo = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The crop returns its bitmap in the data extra, and the head view shows that very bitmap.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ImageView head = screen.findViewById(R.id.iv_head);
        assertEquals(photo, ((BitmapDrawable) head.getDrawable()).getBitmap());

        TrackerServer.User demo = server.get().users.get(1);
        // headImg stays empty until the upload is done, then holds a URL the test reads back to
        // check the size and colour of what was sent.
        TestServer.waitFor(() -> !demo.headImg.isEmpty());
        Bitmap uploaded;
        try (InputStream in = new URL(demo.headImg).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        assertEquals(128, uploaded.getWidth());
        assertEquals(Color.RED, uploaded.getPixel(64, 64));

        // Opened again, the profile shows the photo from the server.
        UserInfo again = openProfile();
        // A new profile screen loads the photo from the server; the centre pixel is checked
        // whatever size it loads at.
        ImageView shown = again.findViewById(R.id.iv_head);
        TestServer.waitFor(() -> shown.getDrawable() != null);
        Bitmap loaded = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(Color.RED, loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2));
    }

    @Test
    public void deviceInfoChangesAFieldThroughEditInfo() {
        ProfileInfo van = new ProfileInfo();
        van.setDeviceId(101);
        van.setDeviceName("Delivery Van");
        van.setCarNum("AB-101");
        van.setCellPhone("5550101");
        van.setCarUserName("Chris");
        van.setPhoneNum("5550111");
        // The van is stored locally while the selected device is 102, so DeviceInfo must follow
        // the DeviceID extra and not the selection; the truck's unchanged plate checked later
        // shows device 102 was left alone.
        new DeviceStore().insertDevice(van);
        PrefsManager.getInstance().putInt("SelectDeviceID", 102);
        ActivityController<DeviceInfo> controller = Robolectric.buildActivity(DeviceInfo.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceInfo.class).putExtra("DeviceID", 101));
        DeviceInfo screen = controller.setup().get();
        assertEquals("AB-101", text(screen, R.id.tv_car_no));
        assertEquals("Chris", text(screen, R.id.tv_contacts));

        // Saved unchanged, the name is not sent: the editor closes at once.
        screen.findViewById(R.id.tv_device_name).performClick();
        // The editor opens from DeviceInfo's started intent with the current name; saving it
        // unchanged finishes at once with no request.
        EditInfo nameEdit = Robolectric.buildActivity(EditInfo.class,
                Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Delivery Van", text(nameEdit, R.id.et));
        nameEdit.findViewById(R.id.btn_right).performClick();
        assertTrue(nameEdit.isFinishing());

        screen.findViewById(R.id.tv_car_no).performClick();
        Intent edit = Shadows.shadowOf(screen).getNextStartedActivity();
        // The plate editor gets plain text input.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getIntExtra("Input_Type", 0));
        // DeviceInfo is paused while the editor is in front and resumed afterwards, which is when
        // it must show the new plate.
        controller.pause();
        EditInfo plateEdit = Robolectric.buildActivity(EditInfo.class, edit).setup().get();
        assertEquals("Plate number", text(plateEdit, R.id.tv_title));
        ((EditText) plateEdit.findViewById(R.id.et)).setText("AB-909");
        // Saving a changed plate finishes the editor only after the server's reply, so the wait
        // ends once the update is stored.
        plateEdit.findViewById(R.id.btn_right).performClick();
        TestServer.waitFor(plateEdit::isFinishing);
        assertEquals("AB-909", server.get().devices.get(101).carNum);
        assertEquals("CD-202", server.get().devices.get(102).carNum);
        controller.resume();
        assertEquals("AB-909", text(screen, R.id.tv_car_no));
    }
}
