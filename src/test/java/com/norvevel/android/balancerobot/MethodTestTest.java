/*
 * Checks the test method. A query takes at least one second, then either shows a balance strictly
 * between -50 and 50 or sets the error icon with "Query" in the difference field. Both outcomes
 * are accepted, because the result is random.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.place;
import static com.norvevel.android.balancerobot.TestWidgets.shown;
import static com.norvevel.android.balancerobot.TestWidgets.statusIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the method Тест gives, after a second, a random balance or the error "Query". */
@RunWith(RobolectricTestRunner.class)
public class MethodTestTest {

	@Test
	public void givesRandomBalanceOrQueryError() throws Exception {
		WidgetProvider.widgets.clear();
		Widget widget = place("method", "Тест");
		long start = System.nanoTime();
		widget.mMethod.queryNormal();
		// 1000000000 ns is one second, the least time a query may take.
		assertTrue(System.nanoTime() - start >= 1000000000L);
		// The status icon tells which outcome happened, and each branch checks the fields of that
		// outcome.
		if (statusIcon(widget) == R.drawable.icon_error) {
			assertEquals("Query", shown(widget, R.id.difference));
		} else {
			double balance = Double.parseDouble(shown(widget, R.id.view_balance));
			assertTrue(balance > -50 && balance < 50);
		}
	}
}
