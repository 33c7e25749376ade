/*
 * Stand-in for the push service's SDK (not the real SDK): only what the app calls. Registering
 * gives this install a token, kept across registrations, and hands it to the app's
 * XGPushBaseReceiver the way the service would, by a broadcast its manifest entry listens for.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    /** Registers this install with the push service; the receiver gets the result. */
    public static void registerPush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        // Always reports error code 0 at once. The real service assigns the token from its servers
        // and can report a failure.
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_REGISTER_RESULT)
                .setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0)
                .putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token));
    }
}
