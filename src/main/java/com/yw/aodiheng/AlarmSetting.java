package com.yw.aodiheng;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galletro.utils.PrefsManager;

/**
 * Alarm notification switches, each stored as it changes: IsNoti (alarms are notified: the
 * screens start the notification service only when it is on), IsNotiSound and IsNotiVibrate (the
 * notification rings and vibrates).
 */
public class AlarmSetting extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_setting);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        bindSwitch(R.id.cb_noti, "IsNoti");
        bindSwitch(R.id.cb_noti_sound, "IsNotiSound");
        bindSwitch(R.id.cb_noti_vibrate, "IsNotiVibrate");
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
    }

    private void bindSwitch(int boxId, final String key) {
        CheckBox box = (CheckBox) findViewById(boxId);
        box.setChecked(PrefsManager.getInstance().getBoolean(key));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsManager.getInstance().putBoolean2(key, isChecked);
            }
        });
    }
}
