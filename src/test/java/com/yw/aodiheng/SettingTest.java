package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galletro.utils.PrefsManager;
import com.yw.aodiheng.service.MService;
import com.yw.views.MessageDialog;
import com.yw.views.OptionDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import server.TrackerServer;

/**
 * Setting (upgrade check, logout), ChangePwd, More's rows and the alarm service (MService),
 * in a state logged in as the splash logs in again with a remembered login.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Rule
    public TestServer server = new TestServer();

    /** Logs in with LoginAuto as Loading does (prefs, stores, notification channels). */
    private void loggedIn(int mode, String name, String password) {
        // LoginMode 1 logs in by serial number, 2 by user name and 3 by plate, as the tests below
        // use them.
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.putBoolean("LoginAuto", true);
        prefs.putString("ServerPath", server.get().apiUrl());
        prefs.putInt("LoginMode", mode);
        prefs.putString("LoginName", name);
        prefs.putString("LoginPwd", password);
        Loading splash = Robolectric.buildActivity(Loading.class).setup().get();
        // The splash logs in in the background and starts its next screen only after the server
        // answers.
        TestServer.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        // Started activities share one queue across screens. Taking the splash's start here keeps
        // later getNextStartedActivity calls from reading it.
        Shadows.shadowOf(splash).getNextStartedActivity();
    }

    /** The screen the activity opened next, with the device it was opened for. */
    private static String opened(Activity from, int deviceId) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        // The default of -1 makes a missing DeviceID extra fail the check.
        assertEquals(deviceId, next.getIntExtra("DeviceID", -1));
        return next.getComponent().getClassName();
    }

    @Test
    public void settingChecksForAnUpgrade() {
        loggedIn(1, "353000000000101", "123456");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();

        setting.findViewById(R.id.rl_check_upgrade).performClick();
        // When the server's version is no newer, a message dialog appears and the "new" marker
        // stays hidden.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals(setting.getString(R.string.is_new_version),
                ((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        assertEquals(View.GONE, setting.findViewById(R.id.tv_have_new).getVisibility());

        // A higher server version brings the upgrade dialog, and confirming it opens a download
        // URL carrying that version number.
        server.get().androidAppVersion = 2;
        setting.findViewById(R.id.rl_check_upgrade).performClick();
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OptionDialog);
        OptionDialog upgrade = (OptionDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(setting.getString(R.string.upgrade_now), upgrade.confirmButton.getText().toString());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.tv_have_new).getVisibility());
        upgrade.confirmButton.performClick();
        assertEquals(server.get().url() + "/download/aodiheng-2.apk",
                Shadows.shadowOf(setting).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingLogsOut() {
        loggedIn(2, "demo", "demo123");
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.setXgEnabled(true);
        prefs.putStringWithId("SelectDevices", 1, "101,102");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();

        setting.findViewById(R.id.btn_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_right).performClick();

        // The push-enabled logout tells the server (ExitAndroid) before the splash opens.
        TestServer.waitFor(() -> Shadows.shadowOf(setting).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(setting).getNextStartedActivity();
        assertEquals(Loading.class.getName(), next.getComponent().getClassName());
        assertTrue(setting.isFinishing());
        // Logging out turns off auto login and clears user 1's selected devices.
        assertFalse(prefs.getBoolean("LoginAuto"));
        assertEquals("", prefs.getStringWithId("SelectDevices", 1));
    }

    @Test
    public void changePwdChangesThePassword() {
        loggedIn(1, "353000000000101", "123456");
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.putBoolean("IMEIRemPwd", true);
        prefs.putString("LoginIMEIPwd", "123456");
        ChangePwd screen = Robolectric.buildActivity(ChangePwd.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_pwd)).setText("123456");
        ((EditText) screen.findViewById(R.id.et_pwd_new)).setText("654321");
        ((EditText) screen.findViewById(R.id.et_pwds_new)).setText("654320");
        screen.findViewById(R.id.btn_ok).performClick();

        // Mismatched new passwords only show a toast, and nothing reaches the server.
        assertEquals(screen.getString(R.string.pwd_different), ShadowToast.getTextOfLatestToast());
        assertEquals("123456", server.get().devices.get(101).password);

        ((EditText) screen.findViewById(R.id.et_pwds_new)).setText("654321");
        screen.findViewById(R.id.btn_ok).performClick();

        TestServer.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.updated_success), ShadowToast.getTextOfLatestToast());
        // IMEIRemPwd is on, so the remembered device password changes along with LoginPwd.
        assertEquals("654321", prefs.getString("LoginPwd"));
        assertEquals("654321", prefs.getString("LoginIMEIPwd"));
        // The alarm service restarts with the new password (the device's alarms are on).
        assertEquals(MService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        // The next login needs the new password.
        Login login = Robolectric.buildActivity(Login.class,
                new Intent(screen, Login.class).putExtra("loginMode", 3)).setup().get();
        ((EditText) login.findViewById(R.id.et_server)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.et_login_name)).setText("AB-101");
        ((EditText) login.findViewById(R.id.et_password)).setText("654321");
        // Logging in by plate with the new password reaches the device's main screen.
        login.findViewById(R.id.btn_login).performClick();
        TestServer.waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainDevice.class.getName(),
                Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreOpensEachRowsScreenForTheDevicesModel() {
        loggedIn(2, "demo", "demo123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), More.class);
        More van = Robolectric.buildActivity(More.class, intent.putExtra("DeviceID", 101)).setup().get();
        // Rows and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] rows = {R.id.rl_command, R.id.rl_fence, R.id.rl_device_info, R.id.rl_msg_center,
                R.id.rl_instructions, R.id.rl_report, R.id.rl_OBD};
        Class<?>[] screens = {Command2.class, Fence.class, DeviceInfo.class, MsgCenter.class,
                DeviceInstructions.class, Report.class, InstrumentDisplay.class};
        for (int i = 0; i < rows.length; i++) {
            View row = van.findViewById(rows[i]);
            assertEquals(View.VISIBLE, row.getVisibility());
            row.performClick();
            assertEquals(screens[i].getName(), opened(van, 101));
        }
        // Device 101's model hides the recharge row.
        assertEquals(View.GONE, van.findViewById(R.id.rl_recharge).getVisibility());

        // Model 160 has the other command screen and no vehicle data.
        More truck = Robolectric.buildActivity(More.class, intent.putExtra("DeviceID", 102)).setup().get();
        assertEquals(View.GONE, truck.findViewById(R.id.rl_OBD).getVisibility());
        truck.findViewById(R.id.rl_command).performClick();
        assertEquals(Command.class.getName(), opened(truck, 102));
    }

    @Test
    public void serviceNotifiesOfANewAlarmWithTheSoundAndVibrationSettings() {
        loggedIn(1, "353000000000101", "123456");
        PrefsManager prefs = PrefsManager.getInstance();
        // MsgCenter has shown the alarms so far.
        prefs.putLoginModeValue("MaxMsgID", 101, 6);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two rounds run, first with sound and vibration both on, then both off.
        boolean[][] settings = {{true, true}, {false, false}};
        for (boolean[] setting : settings) {
            prefs.putBoolean("IsNotiSound", setting[0]);
            prefs.putBoolean("IsNotiVibrate", setting[1]);
            TrackerServer.Alarm alarm = server.get().addAlarm(101, 5, LocalDateTime.now(ZoneOffset.UTC),
                    22.5431, 114.0579, "SOS");
            ServiceController<MService> service = Robolectric.buildService(MService.class).create().startCommand(0, 1);

            // The service moves MaxMsgID up to the newest alarm's ID once it has handled that
            // alarm.
            TestServer.waitFor(() -> prefs.getLoginModeValue("MaxMsgID", 101) == alarm.id);
            // Destroying the service lets the next round start a fresh one.
            service.destroy();
            // The notification is posted under the device ID, 101.
            Notification posted = Shadows.shadowOf(manager).getNotification(101);
            assertEquals("Delivery Van", posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(app.getString(R.string.alarmSOS), posted.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(MainDevice.class.getName(), Shadows.shadowOf(posted.contentIntent)
                    .getSavedIntent().getComponent().getClassName());
            // Sound and vibration are checked on the notification's channel, not on the
            // notification itself.
            NotificationChannel channel = manager.getNotificationChannel(posted.getChannelId());
            assertEquals(setting[0], channel.getSound() != null);
            assertEquals(setting[1], channel.shouldVibrate());
        }
        // Each new alarm counts as unread on MainDevice's badge.
        assertEquals(2, prefs.getLoginModeValue("UnReadMsg", 101));
    }
}
