/*
 * Checks three settings screens against PrefsManager. StyleSwitch stores the theme choice and
 * later screens read it for their title bars, AlarmSetting writes each switch the moment it is
 * clicked, and Pay reads a device from DeviceStore using the DeviceID extra. titleBackground reads
 * which drawable resource a title bar's background was made from. storedDevice inserts device 7
 * and returns an intent for the given screen carrying that id.
 */
package com.yw.aodiheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.yw.db.DeviceStore;
import com.yw.model.ProfileInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The theme, alarm and recharge screens that Setting and More open.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /**
     * The rule clears PrefsManager's singleton, so each test's preferences start from its own
     * application.
     */
    @Rule
    public TestServer server = new TestServer();

    private static int titleBackground(Activity screen) {
        // The shadow drawable gives the resource id the background was created from, so the theme
        // can be compared against R.drawable values.
        return Shadows.shadowOf(screen.findViewById(R.id.rl_title).getBackground()).getCreatedFromResId();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Stores a device as the login does (GetDeviceInfo's ModelName and HireExpireDate). */
    private static Intent storedDevice(Class<? extends Activity> screen) {
        ProfileInfo device = new ProfileInfo();
        device.setDeviceId(7);
        device.setModelName("GT06N");
        device.setHireExpireDate("2025/03/31");
        // The device must be in the store before the screen is built, since Pay finds it by the
        // DeviceID extra 7 during setup.
        new DeviceStore().insertDevice(device);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("DeviceID", 7);
    }

    @Test
    public void pickedThemeColoursTheTitleBars() {
        StyleSwitch styles = Robolectric.buildActivity(StyleSwitch.class).setup().get();
        // With no StyleType stored, the first style box starts ticked.
        assertTrue(((CheckBox) styles.findViewById(R.id.cb_style)).isChecked());

        styles.findViewById(R.id.cb_style_c).performClick();

        assertFalse(((CheckBox) styles.findViewById(R.id.cb_style)).isChecked());
        // Choosing box c stores StyleType 3 and unticks box a.
        assertEquals(3, PrefsManager.getInstance().getInt("StyleType"));
        assertEquals(R.drawable.bg_top_c, titleBackground(styles));
        // A screen built afterwards reads StyleType during its own setup, so the choice carries
        // over.
        Activity next = Robolectric.buildActivity(AlarmSetting.class).setup().get();
        assertEquals(R.drawable.bg_top_c, titleBackground(next));
    }

    @Test
    public void alarmSwitchesAreStoredAsTheyChange() {
        PrefsManager.getInstance().putBoolean("IsNoti", true);
        AlarmSetting screen = Robolectric.buildActivity(AlarmSetting.class).setup().get();
        CheckBox noti = (CheckBox) screen.findViewById(R.id.cb_noti);
        CheckBox sound = (CheckBox) screen.findViewById(R.id.cb_noti_sound);
        assertTrue(noti.isChecked());
        assertFalse(sound.isChecked());

        // Each click is written to preferences at once; there is no save step.
        sound.performClick();
        noti.performClick();

        assertTrue(PrefsManager.getInstance().getBoolean("IsNotiSound"));
        assertFalse(PrefsManager.getInstance().getBoolean("IsNoti"));
        // IsNotiVibrate was never touched, so it still reads false.
        assertFalse(PrefsManager.getInstance().getBoolean("IsNotiVibrate"));
        screen.findViewById(R.id.btn_left).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rechargeShowsTheExpiryAndWhetherPaymentIsDue() {
        Intent intent = storedDevice(Pay.class);
        // With IsPay set, the state line reads "Payment is due."; the expiry comes from the stored
        // HireExpireDate.
        PrefsManager.getInstance().putBoolean("IsPay", true);
        Activity due = Robolectric.buildActivity(Pay.class, intent).setup().get();
        assertEquals("Service expires on: 2025/03/31", text(due, R.id.tv_expire_date));
        assertEquals("Payment is due.", text(due, R.id.tv_pay_state));
    }
}
