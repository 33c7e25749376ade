/*
 * Shows one device's stored details and sends taps to the EditInfo editor. onCreate reads the
 * DeviceID extra and wires the five text views to onClick. onResume reloads the device from
 * DeviceStore every time the screen comes back, so values saved in EditInfo appear. onClick maps
 * each view to a title and keyboard type, and edit stores this device as SelectDeviceID before
 * starting EditInfo.
 */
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
public class DeviceInfo extends TitleBarActivity implements View.OnClickListener {

    /**
     * -1 when the DeviceID extra is absent.
     */
    private int deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTitleBar(R.layout.device_info);
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        findViewById(R.id.tv_device_name).setOnClickListener(this);
        findViewById(R.id.tv_car_no).setOnClickListener(this);
        findViewById(R.id.tv_device_phone).setOnClickListener(this);
        findViewById(R.id.tv_contacts).setOnClickListener(this);
        findViewById(R.id.tv_contact_phone).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume rather than onCreate so edits made in EditInfo show on return.
        ProfileInfo device = new DeviceStore().getDevice(deviceId);
        ((TextView) findViewById(R.id.tv_device_name)).setText(device.getDeviceName());
        ((TextView) findViewById(R.id.tv_car_no)).setText(device.getCarNum());
        ((TextView) findViewById(R.id.tv_device_phone)).setText(device.getCellPhone());
        ((TextView) findViewById(R.id.tv_contacts)).setText(device.getCarUserName());
        ((TextView) findViewById(R.id.tv_contact_phone)).setText(device.getPhoneNum());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Each case passes the field's title string and keyboard type; the two phone fields get
        // TYPE_CLASS_PHONE, the rest plain text.
        case R.id.tv_device_name:
            edit(R.string.devicename, InputType.TYPE_CLASS_TEXT);
            break;
        case R.id.tv_car_no:
            edit(R.string.devicecarno, InputType.TYPE_CLASS_TEXT);
            break;
        case R.id.tv_device_phone:
            edit(R.string.devicephone, InputType.TYPE_CLASS_PHONE);
            break;
        case R.id.tv_contacts:
            edit(R.string.Contacts, InputType.TYPE_CLASS_TEXT);
            break;
        case R.id.tv_contact_phone:
            edit(R.string.contactphone, InputType.TYPE_CLASS_PHONE);
            break;
        }
    }

    /** Opens EditInfo on the field; EditInfo edits the selected device, so this one becomes it. */
    private void edit(int title, int inputType) {
        // Written before the start so EditInfo finds this device as the selected one.
        PrefsManager.getInstance().putInt("SelectDeviceID", deviceId);
        // Type is 1 for every field here; Title and Input_Type carry the values chosen in onClick.
        startActivity(new Intent(this, EditInfo.class).putExtra("Type", 1)
                .putExtra("Title", title).putExtra("Input_Type", inputType));
        // Slides in from the right, the reverse of the push_right animation the title bar's back
        // button uses.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
