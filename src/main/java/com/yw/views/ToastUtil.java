package com.yw.views;

import android.widget.Toast;

import com.yw.aodiheng.App;

/**
 * Short toasts that need no Context: they are made on the application. The caller shows them.
 */
public class ToastUtil {

    public static Toast makeText(int resId) {
        // Made on the application, so the toast holds no Activity.
        return Toast.makeText(App.getInstance(), resId, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(String text) {
        return Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT);
    }
}
