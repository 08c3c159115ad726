/*
 * Walks the setup wizard of a newly placed widget as the host would. Each screen is built from the
 * intent that the previous screen started for a result: account type, operator method, region,
 * login, then ConfigureActivity. Saving writes the chosen method, region and login to the widget's
 * preferences. RESULT_OK is then passed back through each step, and each must finish with it. A
 * second case checks that Skip opens settings at once.
 */
package com.norvevel.android.balancerobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 4: the setup wizard from the account type to ConfigureActivity, and Skip. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	int id;
	Application context;

	@Before
	public void setUp() {
		WidgetProvider.widgets.clear();
		context = RuntimeEnvironment.getApplication();
		// Creates a widget so the wizard has an id to configure. Every intent must carry this id.
		id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_message);
	}

	/** The activity that the host resolves for a widget's configure intent. */
	Intent configureIntent() {
		// Limiting to this package lets resolveActivity find the app's configure activity,
		// whatever class is declared for the action.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(context.getPackageName());
		intent.setClassName(context, context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	/** Clicks the row showing label and returns the step that the click started. */
	static ShadowActivity.IntentForResult click(ListActivity activity, String label) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's item is a map, and the row is matched when any of its values equals the
			// label.
			if (((Map<?, ?>) list.getAdapter().getItem(i)).containsValue(label)) {
				shadowOf(list).performItemClick(i);
				// The click starts the next step for a result, and that request is returned so the
				// caller can build and later answer it.
				return shadowOf(activity).getNextStartedActivityForResult();
			}
		}
		// Fails the test at once if no row shows the label.
		throw new AssertionError(label + " not listed");
	}

	@Test
	public void wizardFromTypeToConfigureAndOkClosesChain() {
		WizardTypeActivity type = Robolectric.buildActivity(WizardTypeActivity.class, configureIntent()).setup().get();
		ShadowActivity.IntentForResult toMethod = click(type, context.getString(R.string.wizard_mobile));
		// The mobile type is passed on as the type extra.
		assertEquals(".mobile", toMethod.intent.getStringExtra("type"));

		WizardMethodActivity method = Robolectric.buildActivity(WizardMethodActivity.class, toMethod.intent).setup().get();
		// Ten methods are expected for the mobile type.
		assertEquals(10, method.list.size());
		ShadowActivity.IntentForResult toRegion = click(method, "Мегафон");

		WizardRegionActivity region = Robolectric.buildActivity(WizardRegionActivity.class, toRegion.intent).setup().get();
		ShadowActivity.IntentForResult toLogin = click(region, "Урал");

		WizardLoginActivity login = Robolectric.buildActivity(WizardLoginActivity.class, toLogin.intent).setup().get();
		// The login screen's info text names the chosen region's account site.
		assertTrue(((TextView) login.findViewById(R.id.logininfo)).getText().toString().contains("https://www.sg.megafonural.ru"));
		((EditText) login.findViewById(R.id.conf_login)).setText("9261234567");
		((EditText) login.findViewById(R.id.conf_password)).setText("secret");
		login.findViewById(R.id.wizard_next).performClick();
		ShadowActivity.IntentForResult toConfigure = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(ConfigureActivity.class.getName(), toConfigure.intent.getComponent().getClassName());
		// The widget id travels through every step to ConfigureActivity.
		assertEquals(id, toConfigure.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class, toConfigure.intent).setup().get();
		configure.findViewById(R.id.conf_save).performClick();
		SharedPreferences prefs = TestWidgets.prefs(id);
		assertEquals("Мегафон", prefs.getString("method", null));
		assertEquals("Урал", prefs.getString("region", null));
		assertEquals("9261234567", prefs.getString("login", null));

		Intent ok = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity[] chain = { login, region, method, type };
		ShadowActivity.IntentForResult[] requests = { toConfigure, toLogin, toRegion, toMethod };
		// Results go innermost first, as they come back when each screen closes. Each step must
		// finish and pass RESULT_OK on to its caller.
		for (int i = 0; i < chain.length; i++) {
			shadowOf(chain[i]).receiveResult(requests[i].intent, Activity.RESULT_OK, ok);
			assertTrue(chain[i].isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(chain[i]).getResultCode());
		}
	}

	@Test
	public void skipOpensConfigureAtOnce() {
		WizardTypeActivity type = Robolectric.buildActivity(WizardTypeActivity.class, configureIntent()).setup().get();
		shadowOf(type).clickMenuItem(R.id.menu_skip);
		// Skip starts ConfigureActivity directly, not for a result, carrying the same widget id.
		Intent configure = shadowOf(type).getNextStartedActivity();
		assertEquals(ConfigureActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
}
