/*
 * Each connectivity-change broadcast recomputes the network type into App.networkType and then
 * calls every listener in the shared static list, in order.
 */
package com.yw.aodiheng.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yw.aodiheng.App;
import com.galletro.utils.NetworkUtils;

import java.util.ArrayList;

public class NetBroadcastReceiver extends BroadcastReceiver {

	private static String connectivityAction="android.net.conn.CONNECTIVITY_CHANGE";
	public static ArrayList<ConnectivityListener> listeners=new ArrayList<ConnectivityListener>();
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(connectivityAction))
		{
			// The type is stored before the listeners run, so each callback can read the new value
			// from App.networkType.
			App.networkType=NetworkUtils.getNetworkType(context);
			if(listeners.size()>0)
			{
				for (ConnectivityListener ConnectivityListener : listeners) {
					ConnectivityListener.onConnectivityChanged();
				}
				
			}
		}
	}

	public interface ConnectivityListener{
		public void onConnectivityChanged();
	}
}
