/*
 * Runs the whole app in Robolectric, playing only the host's part. It starts the local operator
 * sites and the SMS provider, launches the main activity, and places a widget from the provider's
 * XML description. It then steps through each wizard screen by feeding each one the intent the
 * previous screen started, and saves the settings. Finally it passes the saved result back down
 * the chain, fires the widget's alarm and prints what the screens show.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.OperatorSites;
import stubs.SmsInbox;

/**
 * The start example (README): runs the app in its host, Robolectric, with the stand-ins up. It
 * does the host's part only: launches the app, places a widget as a home screen does, goes through
 * the wizard for Мегафон with a stand-in account, delivers the widget's alarm, and prints what the
 * launcher screen and the widget show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		// The sites answer the balance query that the alarm later makes, so they must be up before
		// anything asks them.
		OperatorSites.start();
		// Registers the inbox provider under the sms authority, where the app's SMS code looks for
		// messages.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		Context context = TestWidgets.context();

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		// The launcher screen's first content child is read as text, and its message is printed.
		System.out.println("Launcher screen: " + ((TextView) content.getChildAt(0)).getText());

		// The home screen reads the provider's res/xml/widget.xml, places the widget and starts its
		// configure activity.
		XmlResourceParser info = context.getResources().getXml(R.xml.widget);
		// The parser starts before any tag, where getName is null, so it keeps advancing until it
		// reaches the appwidget-provider start tag that carries the attributes.
		while (info.getName() == null || !info.getName().equals("appwidget-provider")) {
			info.next();
		}
		// The Android resource namespace, which the layout and configure attributes live in.
		String ns = "http://schemas.android.com/apk/res/android";
		// initialLayout falls back to 0 if the attribute is missing.
		int layout = info.getAttributeResourceValue(ns, "initialLayout", 0);
		String configureClass = info.getAttributeValue(ns, "configure");
		// The returned id is the one that every later intent and lookup uses.
		int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, layout);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(context, configureClass)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

		ListActivity type = Robolectric.buildActivity(WizardTypeActivity.class, configure).setup().get();
		// Each click returns the started intent, and the next screen is built from it, so the
		// chosen type, method and region travel along as extras.
		ShadowActivity.IntentForResult toMethod = WizardTest.click(type, context.getString(R.string.wizard_mobile));
		ListActivity method = Robolectric.buildActivity(WizardMethodActivity.class, toMethod.intent).setup().get();
		ShadowActivity.IntentForResult toRegion = WizardTest.click(method, "Мегафон");
		ListActivity region = Robolectric.buildActivity(WizardRegionActivity.class, toRegion.intent).setup().get();
		ShadowActivity.IntentForResult toLogin = WizardTest.click(region, "Урал");
		Activity login = Robolectric.buildActivity(WizardLoginActivity.class, toLogin.intent).setup().get();
		((EditText) login.findViewById(R.id.conf_login)).setText("9261234567");
		((EditText) login.findViewById(R.id.conf_password)).setText("mf-secret");
		// Next starts ConfigureActivity for a result, with the entered login and password.
		login.findViewById(R.id.wizard_next).performClick();
		ShadowActivity.IntentForResult toConfigure = shadowOf(login).getNextStartedActivityForResult();
		ActivityController<ConfigureActivity> settings = Robolectric.buildActivity(ConfigureActivity.class, toConfigure.intent).setup();
		settings.get().findViewById(R.id.conf_save).performClick();
		// The result intent is read before the activity is torn down.
		Intent result = shadowOf(settings.get()).getResultIntent();
		settings.pause().stop().destroy();
		// The chain is ordered innermost first, matching the request list. The outermost type
		// screen gets the result last, and its result code is what gets printed.
		Activity[] chain = { login, region, method, type };
		ShadowActivity.IntentForResult[] requests = { toConfigure, toLogin, toRegion, toMethod };
		for (int i = 0; i < chain.length; i++) {
			// Every step receives the settings screen's own result code and intent.
			shadowOf(chain[i]).receiveResult(requests[i].intent, shadowOf(settings.get()).getResultCode(), result);
		}
		System.out.println("Configure result: " + (shadowOf(type).getResultCode() == Activity.RESULT_OK ? "OK" : "cancelled"));

		Widget widget = WidgetProvider.getWidget(context, id);
		// Firing the alarm waits for the query thread, so the widget shows the fetched balance
		// when it is printed.
		TestWidgets.fireAlarm(widget);
		System.out.println("Widget " + widget.getName() + ": balance " + shown(widget, R.id.view_balance)
				+ ", change " + shown(widget, R.id.difference) + ", at " + shown(widget, R.id.view_date));
	}
}
