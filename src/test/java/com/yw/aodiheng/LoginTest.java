/*
 * Exercises the start of the app under Robolectric with the TestServer rule: the Loading splash,
 * the Login screen for each login mode, and what each leaves in PrefsManager and the local user
 * and device stores. Tests fill Login's fields and tap its button through logIn, then use opened
 * to wait for the next activity started and read its class name. Auto-login tests seed the saved
 * credentials and server path before building Loading, which logs in without showing the form.
 * Error cases check the toast text and that no activity was started.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.galletro.utils.PrefsManager;
import com.yw.db.DeviceStore;
import com.yw.db.UserStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The start: the splash (Loading), the login type (LoginMode) and the login (Login) against the
 * stand-in, up to the home screen each login opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * As a JUnit rule it wraps every test; its apiUrl() is the address a successful login saves as
     * ServerPath.
     */
    @Rule
    public TestServer server = new TestServer();

    /** The screen the activity opened next, once it has opened one. */
    private static String opened(Activity from) {
        // peekNextStartedActivity leaves the intent queued and getNextStartedActivity takes it
        // off, so a later call to opened sees the next start.
        TestServer.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return Shadows.shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Types into Login (loginMode 1 IMEI, 2 user, 3 plate) and taps the login button. */
    private Login logIn(int mode, String server, String name, String password) {
        // The mode travels in the "loginMode" extra, which decides how the name and password are
        // checked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("loginMode", mode);
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_server)).setText(server);
        ((EditText) login.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void splashWithoutAutoLoginOpensTheLoginType() {
        Loading splash = Robolectric.buildActivity(Loading.class).setup().get();
        // Advances the main looper by 1.5 seconds so the splash moves on without auto-login set.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        assertEquals(LoginMode.class.getName(), opened(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithAutoLoginLogsInAgainAndOpensTheHomeScreen() {
        PrefsManager prefs = PrefsManager.getInstance();
        // Saved mode-1 credentials for device 102; with LoginAuto on, the splash logs in by
        // itself.
        prefs.putBoolean("LoginAuto", true);
        prefs.putString("ServerPath", server.get().apiUrl());
        prefs.putInt("LoginMode", 1);
        prefs.putString("LoginName", "353000000000102");
        prefs.putString("LoginPwd", "234567");
        Loading device = Robolectric.buildActivity(Loading.class).setup().get();

        assertEquals(MainDevice.class.getName(), opened(device));
        // The login stores the device as selected and saves its name in the local device store.
        assertEquals(102, prefs.getInt("SelectDeviceID"));
        assertEquals("Box Truck", new DeviceStore().getDevice(102).getDeviceName());

        prefs.putInt("LoginMode", 2);
        prefs.putString("LoginName", "demo");
        prefs.putString("LoginPwd", "demo123");
        // Device 10 is no longer the account's, and device 1 is not part of 101.
        prefs.putStringWithId("SelectDevices", 1, "101,10,102");
        prefs.putInt("SelectDeviceID", 1);
        Loading user = Robolectric.buildActivity(Loading.class).setup().get();

        assertEquals(MainUser.class.getName(), opened(user));
        assertEquals(1, prefs.getInt("SelectUserID"));
        // Only 101 and 102 are kept, in their saved order.
        assertEquals("101,102", prefs.getStringWithId("SelectDevices", 1));
        // The saved selected device 1 is not among the kept ones, so it becomes 102.
        assertEquals(102, prefs.getInt("SelectDeviceID"));
        assertEquals("Demo Fleet", new UserStore().getUser(1).getUserName());
        assertEquals("Delivery Van", new DeviceStore().getDevice(101).getDeviceName());
    }

    @Test
    public void eachLoginTypeLandsOnItsHomeScreen() {
        PrefsManager prefs = PrefsManager.getInstance();
        // With IMEIRemPwd on, a successful IMEI login is remembered and the next Login screen
        // comes back filled in.
        prefs.putBoolean("IMEIRemPwd", true);
        Login imei = logIn(1, "127.0.0.1", "353000000000101", "123456");
        assertEquals(MainDevice.class.getName(), opened(imei));
        assertEquals(101, prefs.getInt("SelectDeviceID"));
        assertEquals("353000000000101", prefs.getString("LoginName"));
        // Later requests go to the server that getapp.aspx named.
        assertEquals(server.get().apiUrl(), prefs.getString("ServerPath"));

        // "Remember me": the next login screen comes back filled in and logs in as it is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("loginMode", 1);
        Login again = Robolectric.buildActivity(Login.class, intent).setup().get();
        // The server field holds what was typed, not the API address that was saved as ServerPath.
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.et_server)).getText().toString());
        again.findViewById(R.id.btn_login).performClick();
        assertEquals(MainDevice.class.getName(), opened(again));

        prefs.putStringWithId("SelectDevices", 1, "101,10,102");
        prefs.putInt("SelectDeviceID", 1);
        Login user = logIn(2, "127.0.0.1", "demo", "demo123");
        assertEquals(MainUser.class.getName(), opened(user));
        assertEquals(1, prefs.getInt("SelectUserID"));
        assertEquals("101,102", prefs.getStringWithId("SelectDevices", 1));
        assertEquals(102, prefs.getInt("SelectDeviceID"));
        assertEquals("Night Shift", new UserStore().getUser(2).getUserName());
    }

    @Test
    public void wrongPasswordShowsItsMessage() {
        // Plate login with a password the server rejects.
        Login login = logIn(3, "127.0.0.1", "AB-101", "000000");

        TestServer.waitFor(() -> login.getString(R.string.car_plate_or_pwd_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        // A failed login leaves LoginName unset, which reads back as an empty string.
        assertEquals("", PrefsManager.getInstance().getString("LoginName"));
    }

    @Test
    public void emptyFieldShowsNoNull() {
        Login login = logIn(2, "http://", "demo", "demo123");
        // Lets a second of main-looper time pass so anything the tap queued has run before
        // checking that no screen opened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(login.getString(R.string.no_null), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
