package com.norvevel.android.balancerobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.OperatorSites;
import stubs.SmsInbox;

/** Places widgets as the home screen does and reads what they show; starts the stand-ins. */
final class TestWidgets {
	/** The phone's inbox of the latest widget placed. */
	static SmsInbox inbox;

	private TestWidgets() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A widget placed on the home screen, then given these preferences as its settings screen does. */
	static Widget place(String... keysAndValues) throws Exception {
		OperatorSites.start();
		inbox = Robolectric.setupContentProvider(SmsInbox.class, "sms");
		int id = shadowOf(AppWidgetManager.getInstance(context())).createWidget(WidgetProvider.class, R.layout.widget_message);
		SharedPreferences.Editor editor = prefs(id).edit();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			editor.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		editor.commit();
		Widget widget = WidgetProvider.getWidget(context(), id);
		widget.readPreferences(prefs(id));
		return widget;
	}

	/** The widget's settings screen, as tapping the widget opens it. */
	static ConfigureActivity configure(Widget widget) {
		Intent intent = new Intent(context(), ConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.mAppWidgetId);
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
	}

	static SharedPreferences prefs(int id) {
		return context().getSharedPreferences("com.norvevel.android.megafonbalance." + id, 0);
	}

	/**
	 * Does the host's part of an alarm: starts the service that the widget's pending alarm names,
	 * then waits for the query thread that it started.
	 */
	static void fireAlarm(Widget widget) throws Exception {
		startAlarm();
		if (widget.mMethod.thread != null) {
			widget.mMethod.thread.join(20000);
		}
	}

	/** Starts the service that the next pending alarm names, as the host does when it is due. */
	static void startAlarm() {
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
	}

	/** The text that the widget's view shows now. */
	static String shown(Widget widget, int viewId) {
		return ((TextView) view(widget, viewId)).getText().toString();
	}

	/** The drawable that the widget's status icon shows, or 0 while it is hidden. */
	static int statusIcon(Widget widget) {
		ImageView icon = (ImageView) view(widget, R.id.icon_info);
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	static View view(Widget widget, int viewId) {
		return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widget.mAppWidgetId).findViewById(viewId);
	}
}
