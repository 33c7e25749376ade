/*
 * Sends the connectivity-change broadcast to the app's own package and checks that
 * NetBroadcastReceiver calls each registered ConnectivityListener and updates App.networkType. The
 * listener only counts its calls. Because listeners is a static list, @After removes this listener
 * so that later tests don't trigger it.
 */
package com.yw.aodiheng.broadcastreceiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import com.yw.aodiheng.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetBroadcastReceiverTest {

    private int calls;

    private final NetBroadcastReceiver.ConnectivityListener listener = () -> calls++;

    @After
    public void removeListener() {
        // The list is static and outlives this test instance, so the listener has to be taken off
        // here.
        NetBroadcastReceiver.listeners.remove(listener);
    }

    @Test
    public void tellsItsListenersThatTheNetworkChanged() {
        Context context = RuntimeEnvironment.getApplication();
        NetBroadcastReceiver.listeners.add(listener);

        // setPackage limits delivery to this app's receivers.
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .setPackage(context.getPackageName()));
        // Broadcasts are delivered on the main looper; idling it runs the receiver before the
        // asserts.
        ShadowLooper.idleMainLooper();

        assertEquals(1, calls);
        // Robolectric's default network is a connected mobile one.
        assertEquals(2, App.networkType);

        // A phone without a mobile radio, off Wi-Fi: no network.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile info and Wi-Fi disconnected, the receiver finds no network, recorded as
        // type 3.
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();

        assertEquals(2, calls);
        assertEquals(3, App.networkType);
    }
}
