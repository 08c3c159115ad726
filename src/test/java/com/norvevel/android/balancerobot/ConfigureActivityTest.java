/*
 * Checks that ConfigureActivity shows only the fields of the chosen method, writes them to the
 * widget's preferences, and that the widget reloads them. It also checks that a bad SMS pattern
 * stops the save. Each test places a fresh widget through Robolectric's AppWidgetManager shadow
 * and opens the screen with that widget's id and a preset "method" preference.
 */
package com.norvevel.android.balancerobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvevel.android.balancerobot.methods.internet.MethodAkado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 5: ConfigureActivity shows the method's fields, stores them and the widget re-reads them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {
	/**
	 * Id of the widget created in setUp. The screen is opened with it, and its preferences are
	 * read back.
	 */
	int id;
	Application context;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// WidgetProvider.widgets is static and outlives a test. Clearing it makes getWidget build
		// the widget anew from this test's preferences.
		WidgetProvider.widgets.clear();
		context = RuntimeEnvironment.getApplication();
		id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_message);
		prefs = TestWidgets.prefs(id);
	}

	ActivityController<ConfigureActivity> open(String method) {
		// commit writes at once, so the screen already sees the method when it is created.
		prefs.edit().putString("method", method).commit();
		Intent intent = new Intent(context, ConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup drives the activity through create, start and resume, as if it had just been
		// opened.
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void saveStoresPreferencesAndWidgetRereadsThem() {
		ActivityController<ConfigureActivity> screen = open("Акадо");
		ConfigureActivity activity = screen.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.conf_login).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.conf_smsto).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.conf_query).getVisibility());
		// Roaming state as the screen reports it under Robolectric's default network, which is the
		// home network.
		assertEquals("В роуминге: сейчас домашняя сеть", ((TextView) activity.findViewById(R.id.conf_roaming)).getText().toString());
		type(activity, R.id.conf_login, "1234");
		type(activity, R.id.conf_password, "pw");
		type(activity, R.id.conf_prefix, "= ");
		((Spinner) activity.findViewById(R.id.conf_style)).setSelection(2);

		// The save button's click runs the whole store path, so the asserts below check the result
		// on disk and on the widget.
		activity.findViewById(R.id.conf_save).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("1234", prefs.getString("login", null));
		assertEquals("pw", prefs.getString("password", null));
		assertEquals(2, prefs.getInt("style", 0));

		Widget widget = WidgetProvider.getWidget(context, id);
		assertTrue(widget.mMethod instanceof MethodAkado);
		// The name joins the method name and the login with a colon.
		assertEquals("Акадо:1234", widget.mMethod.getName());
		assertEquals("= ", widget.prefix);
		assertEquals(2, widget.style);

		// Leaving after a change asks the widget for a new balance at once. The alarm that the
		// screen stopped on opening (its intent cancelled) is dropped first, as the host drops it.
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// getNextScheduledAlarm removes the alarm it returns, unlike peekNextScheduledAlarm, so
		// this empty loop pops every alarm left so far.
		while (shadowOf(alarms).getNextScheduledAlarm() != null) {
		}
		// Leaving the screen is what schedules the new alarm, so it must happen after the queue is
		// emptied.
		screen.pause().stop().destroy();
		// "At once" is taken as firing within 100 ms of now.
		assertTrue(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis() <= 100);
	}

	@Test
	public void typedFieldsSurviveOpeningTheSmsList() {
		ActivityController<ConfigureActivity> screen = open("Custom");
		ConfigureActivity activity = screen.get();
		type(activity, R.id.conf_smsparse, "Остаток (\\d+)");
		// The menu item starts the inbox list. Checking the next started intent proves the
		// navigation without running that screen.
		shadowOf(activity).clickMenuItem(R.id.menu_smssetup);
		assertEquals(IncomingSmsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming stands in for going to the list and coming back. The typed pattern
		// must still be in its field.
		screen.pause().resume();
		assertEquals("Остаток (\\d+)", ((EditText) activity.findViewById(R.id.conf_smsparse)).getText().toString());
	}

	@Test
	public void invalidSmsPatternIsRefusedWithItsMessage() {
		ConfigureActivity activity = open("Custom").get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.conf_smsparse).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.conf_query).getVisibility());
		type(activity, R.id.conf_login, "user");
		// "[0-9" never closes its bracket, so compiling it as a Java regex fails.
		type(activity, R.id.conf_smsparse, "Баланс ([0-9");

		activity.findViewById(R.id.conf_save).performClick();
		assertFalse(activity.isFinishing());
		// The toast carries the PatternSyntaxException description, which begins with "Unclosed
		// character class" for this pattern.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unclosed character class"));
		assertFalse(prefs.contains("smsparse"));
		// The login typed before the bad pattern is not stored either, so a refused save writes no
		// field.
		assertFalse(prefs.contains("login"));
	}
}
