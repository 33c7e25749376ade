package com.galletro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Wi-Fi is checked first, so a device with both links reports 1.
 */
public class NetworkUtils {
    /**
     * 1: WIFI; 2: MOBILE; 3: NO NETWORK
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Connecting counts as connected. getNetworkInfo can return null on devices without that
        // radio, and the uses here do not check for it.
        NetworkInfo.State wifiState = connMgr.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).getState();
        if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
            return 1;
        }

        NetworkInfo.State mobileState = connMgr.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE).getState();
        if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
            return 2;
        }

        return 3;

    }
}
