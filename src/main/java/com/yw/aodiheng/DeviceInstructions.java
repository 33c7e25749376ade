package com.yw.aodiheng;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yw.db.DeviceStore;

/**
 * How to use the device (extra DeviceID), under its model name.
 */
public class DeviceInstructions extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_instructions);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
        String modelName = new DeviceStore().getDevice(getIntent().getIntExtra("DeviceID", -1)).getCountry();
        ((TextView) findViewById(R.id.tv_model)).setText(getString(R.string.device_model, modelName));
    }
}
