/*
 * Alarms set in Widget.update start this service with a widget id extra; it looks up that Widget
 * and runs one updateFromService pass, stopping itself when no widget matches. Binding is not
 * supported.
 */
package com.norvevel.android.balancerobot;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;

public class UpdateService extends Service {
	Widget widget = null;

	@Override
	public void onStart (Intent intent, int startId) {
		int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// stopSelf does not return; an invalid id still reaches getWidget, which gives null for
		// it, so the check below ends the call.
		if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			stopSelf();
		widget = WidgetProvider.getWidget(this, mAppWidgetId);
		if(widget == null) {
			stopSelf();
			return;
		}
		
		widget.updateFromService();
	}

	@Override
	public IBinder onBind (Intent intent) {
		return null;
	}
}
