/*
 * Checks SMS-based balance reading through the settings screen of a widget placed with the SMS
 * method. setUp fills the inbox with three messages before it opens settings, so the first save
 * and the inbox list both see them. openMessage goes from the settings menu to the inbox list, and
 * from a tapped row to the pattern editor. The test then uses the editor's menu items to mark the
 * balance and to test, set, add and clear the pattern that ends up in the widget's preferences.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.context;
import static com.norvevel.android.balancerobot.TestWidgets.place;
import static com.norvevel.android.balancerobot.TestWidgets.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the inbox imported on the first save, and a pattern built from a marked message. */
@RunWith(RobolectricTestRunner.class)
public class SmsSetupTest {
	Widget widget;
	ConfigureActivity settings;

	@Before
	public void setUp() throws Exception {
		// The widget map is static, so widgets left over from earlier tests would otherwise still
		// be in it.
		WidgetProvider.widgets.clear();
		widget = place("method", "SMS");
		// The timestamps order the inbox newest first. The 5555 message is newest, then the later
		// 000100 one, so row 0 is 5555 and row 1 is 000100.
		TestWidgets.inbox.add("000100", "Баланс 120,50 р", 1300000000000L);
		TestWidgets.inbox.add("000100", "Баланс 99,10 р", 1310000000000L);
		TestWidgets.inbox.add("5555", "Ostatok 45,60 EUR. Spasibo", 1320000000000L);
		settings = TestWidgets.configure(widget);
	}

	@Test
	public void firstSaveImportsInbox() {
		settings.findViewById(R.id.conf_save).performClick();
		assertEquals(2, new DatabaseHelper(context()).countData(widget.mAppWidgetId));
		// Of the two 000100 readings, the newer one (99,10) becomes lastBalance, stored with a dot
		// in place of the comma.
		assertEquals("99.10", prefs(widget.mAppWidgetId).getString("lastBalance", null));
	}

	static String text(SmsSetupActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** Opens the inbox row, newest first, as Configure's SMS item and a tap do. */
	SmsSetupActivity openMessage(int row) {
		shadowOf(settings).clickMenuItem(R.id.menu_smssetup);
		IncomingSmsListActivity list = Robolectric.buildActivity(IncomingSmsListActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		// All three inbox messages are listed, whatever their sender.
		assertEquals(3, list.getListAdapter().getCount());
		shadowOf(list.getListView()).performItemClick(row);
		return Robolectric.buildActivity(SmsSetupActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	@Test
	public void markedAmountBuildsPatternThatTestSetAddAndClearUse() {
		SmsSetupActivity setup = openMessage(0);
		assertEquals("5555", text(setup, R.id.smssetup_from));
		// Before any marking, the parse field holds the message text with its dot escaped for a
		// regular expression.
		assertEquals("Ostatok 45,60 EUR\\. Spasibo", text(setup, R.id.smssetup_parse));

		((EditText) setup.findViewById(R.id.smssetup_text)).setSelection(8, 13);
		shadowOf(setup).clickMenuItem(R.id.sms_mark_balance);
		String pattern = "Ostatok (-?\\d+[\\.,]?\\d*) EUR\\. Spasibo";
		assertEquals(pattern, text(setup, R.id.smssetup_parse));
		// Test runs the pattern on the message and shows the captured text as it stands, comma
		// included.
		shadowOf(setup).clickMenuItem(R.id.sms_test);
		assertEquals("45,60", text(setup, R.id.smssetup_balance));

		shadowOf(setup).clickMenuItem(R.id.sms_setreg);
		assertTrue(setup.isFinishing());
		assertEquals("5555", prefs(widget.mAppWidgetId).getString("smsfrom", null));
		assertEquals(pattern, prefs(widget.mAppWidgetId).getString("smsparse", null));
		// The stored pattern now turns a 5555 message into a number, with the comma read as a
		// decimal point.
		assertEquals("45.60", widget.mMethod.parseSms("5555", "Ostatok 45,60 EUR. Spasibo").balance.toPlainString());

		// Add joins the pre-marked pattern of 000100's message; an SMS that it matches gives the balance.
		SmsSetupActivity again = openMessage(1);
		shadowOf(again).clickMenuItem(R.id.sms_addreg);
		// Senders are joined with a vertical bar, and the first one is kept.
		assertEquals("5555|000100", prefs(widget.mAppWidgetId).getString("smsfrom", null));
		SmsMethodsTest.receive("000100", "Баланс 80,00 р");
		assertEquals("80.00", TestWidgets.shown(widget, R.id.view_balance));

		SmsSetupActivity cleared = openMessage(0);
		((EditText) cleared.findViewById(R.id.smssetup_text)).setSelection(8, 13);
		shadowOf(cleared).clickMenuItem(R.id.sms_mark_balance);
		// Clear drops the marked group and puts the parse field back to the escaped message text.
		shadowOf(cleared).clickMenuItem(R.id.sms_clear);
		assertEquals("Ostatok 45,60 EUR\\. Spasibo", text(cleared, R.id.smssetup_parse));
	}
}
