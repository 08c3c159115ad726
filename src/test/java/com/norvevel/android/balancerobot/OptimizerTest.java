/*
 * Checks configuring a widget from an optimizer. Choosing the optimizer in the first spinner fills
 * the method spinner with its method names. Picking one, typing a login and password and saving
 * stores the optimizer's address and the chosen name. The widget's method then becomes a
 * MethodOptimizer, which queries the balance and has an icon.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.place;
import static com.norvevel.android.balancerobot.TestWidgets.prefs;
import static com.norvevel.android.balancerobot.TestWidgets.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvevel.android.balancerobot.methods.MethodOptimizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the optimizer's methods fill the spinner; the stored one queries its action. */
@RunWith(RobolectricTestRunner.class)
public class OptimizerTest {

	@Test
	public void optimizerListThenStoredDescriptionQueriesBalance() throws Exception {
		WidgetProvider.widgets.clear();
		// place with no keys gives a widget with no preferences set, and so no method yet.
		Widget widget = place();
		ConfigureActivity activity = TestWidgets.configure(widget);
		Spinner optimizer = (Spinner) activity.findViewById(R.id.conf_optimizer);
		optimizer.setSelection(1);
		// Idling the main looper lets the selection listener run and fill the method spinner
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner methods = (Spinner) activity.findViewById(R.id.conf_method);
		// Three entries, of which index 1 is the name that is picked below.
		assertEquals(3, methods.getAdapter().getCount());
		assertEquals("МТС", methods.getAdapter().getItem(1));

		methods.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.conf_login)).setText("9161234567");
		((EditText) activity.findViewById(R.id.conf_password)).setText("mts-pass");
		activity.findViewById(R.id.conf_save).performClick();
		// Saving stores the address of the optimizer chosen in the spinner.
		assertEquals("http://balance-optimizer.example:8080/BalanceRobot/MethodsServlet",
				prefs(widget.mAppWidgetId).getString("optimizer", null));
		assertEquals("МТС", prefs(widget.mAppWidgetId).getString("opt_name", null));

		assertTrue(widget.mMethod instanceof MethodOptimizer);
		widget.mMethod.queryNormal();
		assertEquals("-12.40", shown(widget, R.id.view_balance));
		// The icon is checked only for presence, after the query has run.
		assertNotNull(widget.mMethod.getBitmapIcon());
	}
}
