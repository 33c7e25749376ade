/*
 * Stand-in for the push service's SDK (not the real SDK): the receiver the app extends. It turns
 * the registration broadcast from XGPushManager into onRegisterResult; the other callbacks are
 * the ones the app overrides.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTER_RESULT = "com.tencent.android.tpush.REGISTER_RESULT";
    static final String EXTRA_ERROR_CODE = "errorCode";
    static final String EXTRA_TOKEN = "token";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the registration action is dispatched here. Messages, clicks, tags and
        // unregistration never reach their callbacks in this stub, whereas the real receiver
        // delivers them.
        if (ACTION_REGISTER_RESULT.equals(intent.getAction())) {
            onRegisterResult(context, intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                    new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
