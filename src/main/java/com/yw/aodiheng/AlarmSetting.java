package com.yw.aodiheng;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galletro.utils.PrefsManager;

/**
 * Alarm notification switches, each stored as it changes: IsNoti (alarms are notified: the
 * screens start the notification service only when it is on), IsNotiSound and IsNotiVibrate (the
 * notification rings and vibrates).
 */
public class AlarmSetting extends TitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTitleBar(R.layout.alarm_setting);
        bindSwitch(R.id.cb_noti, "IsNoti");
        bindSwitch(R.id.cb_noti_sound, "IsNotiSound");
        bindSwitch(R.id.cb_noti_vibrate, "IsNotiVibrate");
    }

    /**
     * Each box starts from the stored value and writes every change at once; there is no save
     * step.
     */
    private void bindSwitch(int boxId, final String key) {
        CheckBox box = (CheckBox) findViewById(boxId);
        // Set before the listener is attached, so the initial value is not written back.
        box.setChecked(PrefsManager.getInstance().getBoolean(key));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsManager.getInstance().putBoolean(key, isChecked);
            }
        });
    }
}
