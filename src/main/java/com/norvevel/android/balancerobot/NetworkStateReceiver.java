/*
 * On a connectivity broadcast, refreshes widgets that are waiting for a network. Any connection
 * updates widgets with internetWait set, and a non-mobile connection also updates those with
 * wifiInternetWait, each by calling update(2000L). A widget with both flags set is updated twice
 * when the connection is not mobile.
 */
package com.norvevel.android.balancerobot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override 
	public void onReceive(Context context, Intent intent) { 
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) { 
			if (isConnectedIntent(intent)) {
				for (Widget widget : WidgetProvider.getAllWidgets(context)) {
					if (widget.internetWait) {
						 widget.update(2000L);
					}
				}
			} 
			if (isNotMobileConnectedIntent(intent)) {
				for (Widget widget : WidgetProvider.getAllWidgets(context)) {
					if (widget.wifiInternetWait) {
						 widget.update(2000L);
					}
				}
			}
		}
	}

	private boolean isNotMobileConnectedIntent(Intent intent) {
		// Uses the network info carried in the broadcast extras; a missing extra counts as not
		// connected.
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO); 
		return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE;
	}

	private boolean isConnectedIntent(Intent intent) {
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO); 
		return networkInfo != null && networkInfo.isConnected();
	}
}
