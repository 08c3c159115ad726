/*
 * Checks the statistics list of one widget. Three readings are stored out of time order, and one
 * reading goes to another widget id. The list must show only this widget's three, sorted newest
 * first, and Clear must empty them and forget lastBalance while leaving the other widget's reading
 * alone.
 */
package com.norvevel.android.balancerobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the widget's readings, newest first, and Clear. */
@RunWith(RobolectricTestRunner.class)
public class StatisticActivityTest {

	@Test
	public void readingsNewestFirstAndClearRemovesThem() throws Exception {
		// Clears the static widget map so a widget left over from an earlier test cannot answer
		// for this id.
		WidgetProvider.widgets.clear();
		Context context = TestWidgets.context();
		Widget widget = TestWidgets.place("method", "Тест");
		int id = widget.mAppWidgetId;
		Method method = widget.mMethod;
		// The dates are out of order on purpose: 1.0e12, then 1.3e12, then 1.2e12 ms.
		method.setResult(new BalanceResult("10.5", new Date(1000000000000L)));
		method.setResult(new BalanceResult("7.25", new Date(1300000000000L)));
		method.setResult(new BalanceResult("8", new Date(1200000000000L)));
		// A reading for the next id tests that the list and Clear touch only this widget.
		new DatabaseHelper(context).insert(id + 1, new Date(), new java.math.BigDecimal("99"));

		Intent intent = new Intent(context, StatisticActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		StatisticActivity activity = Robolectric.buildActivity(StatisticActivity.class, intent).setup().get();
		ListAdapter rows = activity.getListAdapter();
		// The other widget's reading is not listed.
		assertEquals(3, rows.getCount());
		// Sorted by date descending: 7.25 (1.3e12), then 8 (1.2e12), then 10.5 (1.0e12).
		double[] newestFirst = { 7.25, 8, 10.5 };
		for (int i = 0; i < newestFirst.length; i++) {
			Cursor row = (Cursor) rows.getItem(i);
			// A tolerance of 0 requires exact values, which holds for these three because binary
			// doubles represent them exactly.
			assertEquals(newestFirst[i], row.getDouble(row.getColumnIndex("BALANCE")), 0);
		}

		shadowOf(activity).clickMenuItem(R.id.statistic_clear);
		assertEquals(0, activity.getListAdapter().getCount());
		assertFalse(TestWidgets.prefs(id).contains("lastBalance"));
		// Clear leaves the row of widget id + 1 in the database.
		assertEquals(1, new DatabaseHelper(context).countData(id + 1));
	}
}
