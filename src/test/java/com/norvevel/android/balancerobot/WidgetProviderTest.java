/*
 * Checks the widget provider's lifecycle against Robolectric's widget host. Preferences saved for
 * id 2 before placement choose its style, and placing three widgets yields ids 1 to 3. Deleting
 * widget 2 cancels its alarm, removes its key from the shared preferences file and drops it from
 * the static map. Disabling then empties the map.
 */
package com.norvevel.android.balancerobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 3: placing a widget shows its style's layout; deleting it cancels its alarm and drops it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
	Application context;
	ShadowAppWidgetManager host;

	@Before
	public void setUp() {
		// Clears the static widget map so only widgets placed here are in it.
		WidgetProvider.widgets.clear();
		context = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(context));
	}

	@Test
	public void placeThenDeleteWidget() {
		List<ResolveInfo> providers = context.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()), 0);
		assertEquals(WidgetProvider.class.getName(), providers.get(0).activityInfo.name);

		// Settings are written before placement so that widget 2 is built from them. Style 1
		// selects the black layout.
		context.getSharedPreferences("com.norvevel.android.megafonbalance.2", 0).edit()
				.putString("method", "Тест").putInt("style", 1).commit();
		// The shared file without an id suffix keeps one key per widget, and deletion is expected
		// to remove key 2.
		context.getSharedPreferences("com.norvevel.android.megafonbalance", 0).edit().putString("2", "x").commit();
		int[] ids = host.createWidgets(WidgetProvider.class, R.layout.widget_message, 3);
		int id = ids[1];
		// Placing three widgets gives ids 1, 2 and 3, so the second is 2, the id whose settings
		// were saved above.
		assertEquals(2, id);

		View shown = host.getViewFor(id);
		// The host shows the layout chosen by style 1, not the widget_message layout passed to
		// createWidgets.
		assertEquals(R.layout.widget_black, shown.getSourceLayoutResId());
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		new WidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Deletion cancels the alarm set on placement, and no other alarm remains.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertFalse(context.getSharedPreferences("com.norvevel.android.megafonbalance", 0).contains("2"));
		assertFalse(WidgetProvider.widgets.containsKey(id));

		// Widget 3 is still mapped after 2 is deleted, so the disable step has something to clear.
		assertTrue(WidgetProvider.widgets.containsKey(3));
		new WidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(WidgetProvider.widgets.isEmpty());
	}
}
