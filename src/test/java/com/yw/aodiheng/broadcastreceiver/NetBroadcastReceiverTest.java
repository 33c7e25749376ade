package com.yw.aodiheng.broadcastreceiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;


import com.yw.aodiheng.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetBroadcastReceiverTest {

    private int calls;

    private final NetBroadcastReceiver.ConnectivityListener listener = () -> calls++;

    @After
    public void removeListener() {
        NetBroadcastReceiver.listeners.remove(listener);
    }

    @Test
    public void tellsItsListenersThatTheNetworkChanged() {
        Context context = RuntimeEnvironment.getApplication();
        NetBroadcastReceiver.listeners.add(listener);

        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();

        assertEquals(1, calls);
        // Robolectric's default network is a connected mobile one.
        assertEquals(2, App.versionCode);
    }
}
