package com.yw.aodiheng;

import android.os.Bundle;
import android.widget.TextView;

import com.galletro.utils.PrefsManager;
import com.yw.db.DeviceStore;

/**
 * Recharge: when the service of the device (extra DeviceID) expires, and whether payment is due
 * (IsPay, from the login). Nothing is bought here.
 */
public class Pay extends TitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTitleBar(R.layout.pay);
        // The expiry date is shown as stored, with no zone conversion.
        String expireDate = new DeviceStore().getDevice(getIntent().getIntExtra("DeviceID", -1)).getHireExpireDate();
        ((TextView) findViewById(R.id.tv_expire_date)).setText(getString(R.string.service_expiry, expireDate));
        ((TextView) findViewById(R.id.tv_pay_state)).setText(PrefsManager.getInstance().getBoolean("IsPay")
                ? R.string.payment_due : R.string.payment_not_due);
    }
}
