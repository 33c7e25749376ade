/*
 * Lets the user pick one of three login methods. Each button opens Login with a loginMode extra of
 * 1, 2 or 3, and this screen stays behind it. Colours and backgrounds come from the App's current
 * style.
 */
package com.yw.aodiheng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class LoginMode extends BaseActivity implements View.OnClickListener {

    private LoginMode activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_mode);
        activity = this;

        findViewById(R.id.btn_IMEI_login).setOnClickListener(this);
        findViewById(R.id.btn_user_login).setOnClickListener(this);
        findViewById(R.id.btn_car_plate_login).setOnClickListener(this);
        applyTheme();
    }

    /**
     * The first button gets the rounded background; the other two get the plain background and the
     * secondary text colour, so the first stands out.
     */
    private void applyTheme() {

        findViewById(R.id.rl_parent).setBackgroundResource(
                App.getInstance().getStyle().getBackgroundRes());
        ((ImageView) findViewById(R.id.iv_logo)).setImageResource(
                App.getInstance().getStyle().getLogoRes());
        findViewById(R.id.btn_IMEI_login).setBackgroundResource(
                App.getInstance().getStyle().getButtonBackgroundRounded());
        findViewById(R.id.btn_user_login).setBackgroundResource(
                App.getInstance().getStyle().getButtonBackground());
        ((Button) findViewById(R.id.btn_user_login))
                .setTextColor(getResources().getColor(
                        App.getInstance().getStyle().getSecondaryTextColorRes()));
        findViewById(R.id.btn_car_plate_login).setBackgroundResource(
                App.getInstance().getStyle().getButtonBackground());
        ((Button) findViewById(R.id.btn_car_plate_login))
                .setTextColor(getResources().getColor(
                        App.getInstance().getStyle().getSecondaryTextColorRes()));
    }

    @Override
    public void onClick(View v) {
        // IMEI maps to 1, user to 2 and car plate to 3; Login receives the number through the
        // loginMode extra.
        switch (v.getId()) {
            case R.id.btn_IMEI_login:
                Intent i = new Intent(activity, Login.class);
                i.putExtra("loginMode", 1);
                // This screen is not finished, so Back from Login returns here.
                startActivity(i);
                break;
            case R.id.btn_user_login:
                i = new Intent(activity, Login.class);
                i.putExtra("loginMode", 2);
                startActivity(i);
                break;
            case R.id.btn_car_plate_login:
                i = new Intent(activity, Login.class);
                i.putExtra("loginMode", 3);
                startActivity(i);
                break;
            default:
                break;
        }
    }

}
