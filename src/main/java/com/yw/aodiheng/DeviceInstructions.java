/*
 * Shows the usage notes with the model name of the device given by the DeviceID extra.
 */
package com.yw.aodiheng;

import android.os.Bundle;
import android.widget.TextView;

import com.yw.db.DeviceStore;

/**
 * How to use the device (extra DeviceID), under its model name.
 */
public class DeviceInstructions extends TitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTitleBar(R.layout.device_instructions);
        // The DeviceID extra is -1 when absent; the model name is formatted into
        // R.string.device_model.
        String modelName = new DeviceStore().getDevice(getIntent().getIntExtra("DeviceID", -1)).getModelName();
        ((TextView) findViewById(R.id.tv_model)).setText(getString(R.string.device_model, modelName));
    }
}
