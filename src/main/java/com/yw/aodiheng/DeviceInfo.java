package com.yw.aodiheng;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.yw.db.DeviceStore;
import com.yw.model.ProfileInfo;

/**
 * The stored details of one device (extra DeviceID): name, plate, SIM number, contact and the
 * contact's phone. A tap on one opens EditInfo for it; the values are read again on return.
 */
public class DeviceInfo extends BaseActivity implements View.OnClickListener {

    /** Per field: its view, the title that tells EditInfo which field it edits, the keyboard. */
    private static final int[][] FIELDS = {
            {R.id.tv_device_name, R.string.devicename, InputType.TYPE_CLASS_TEXT},
            {R.id.tv_car_no, R.string.devicecarno, InputType.TYPE_CLASS_TEXT},
            {R.id.tv_device_phone, R.string.devicephone, InputType.TYPE_CLASS_PHONE},
            {R.id.tv_contacts, R.string.Contacts, InputType.TYPE_CLASS_TEXT},
            {R.id.tv_contact_phone, R.string.contactphone, InputType.TYPE_CLASS_PHONE}};
    private int deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info);
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        findViewById(R.id.btn_left).setOnClickListener(this);
        for (int[] field : FIELDS) {
            findViewById(field[0]).setOnClickListener(this);
        }
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProfileInfo device = new DeviceStore().getDevice(deviceId);
        String[] values = {device.getCode(), device.getPhone(), device.getName(), device.getStreet(),
                device.getNickname()};
        for (int i = 0; i < FIELDS.length; i++) {
            ((TextView) findViewById(FIELDS[i][0])).setText(values[i]);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            return;
        }
        for (int[] field : FIELDS) {
            if (v.getId() == field[0]) {
                // EditInfo edits the selected device: this one becomes the selected device.
                PrefsManager.getInstance().putInt2("SelectDeviceID", deviceId);
                startActivity(new Intent(this, EditInfo.class).putExtra("Type", 1)
                        .putExtra("Title", field[1]).putExtra("Input_Type", field[2]));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }
}
