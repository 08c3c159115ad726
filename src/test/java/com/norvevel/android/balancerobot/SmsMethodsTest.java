/*
 * Checks the SMS methods. The generic SMS method sends a request from its query thread, and that
 * thread then waits for an incoming reply that matches the sender and text patterns. The balance
 * is the number the reply holds. The bank method reads the balance from messages sent by one short
 * number only. Incoming messages come from the SmsNetwork stub, and main-looper tasks are run
 * after each.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.context;
import static com.norvevel.android.balancerobot.TestWidgets.place;
import static com.norvevel.android.balancerobot.TestWidgets.prefs;
import static com.norvevel.android.balancerobot.TestWidgets.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.SmsNetwork;

/** Job 12: the method SMS asks by SMS and the reply gives the balance; Сбербанк reads 900's SMS. */
@RunWith(RobolectricTestRunner.class)
public class SmsMethodsTest {

	@Before
	public void setUp() {
		WidgetProvider.widgets.clear();
	}

	static void receive(String sender, String text) {
		// The delivered message reaches the app as an incoming SMS, and idling runs the receiver
		// work queued on the main thread.
		SmsNetwork.deliver(context(), sender, text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsRequestThenReplyShowsBalance() throws Exception {
		// smsfrom is a pattern for the sender, with "|" between alternatives. smsparse's group
		// takes the amount with a dot or a comma.
		Widget widget = place("method", "SMS", "smsto", "000100", "smstext", "B",
				"smsfrom", "000100|MEGAFON.*", "smsparse", "[Бб]аланс\\s*(-?\\d+[.,]?\\d*)\\s*р");
		// updateNow schedules the query; startAlarm fires it, which starts the query thread that
		// sends the request.
		widget.updateNow();
		TestWidgets.startAlarm();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Up to 100 tries of 50 ms, so 5 seconds, for the background thread to send its SMS.
		for (int i = 0; i < 100 && sms.getLastSentTextMessageParams() == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("000100", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("B", sms.getLastSentTextMessageParams().getText());

		// "215,40" matches the group, and is shown with a dot as 215.40.
		receive("000100", "Ваш баланс 215,40 р. Спасибо");
		// The query thread ends once the reply is parsed, and join waits up to 5 seconds for that.
		widget.mMethod.thread.join(5000);
		assertFalse(widget.mMethod.thread.isAlive());
		assertEquals("215.40", shown(widget, R.id.view_balance));
	}

	@Test
	public void sberbankTakesBalanceFrom900Only() throws Exception {
		// The login is the card number the messages contain, as in "VISA12345".
		Widget widget = place("method", "Сбербанк(мобильный банк)", "login", "12345");
		String text = "VISA12345 17.12.26 pokupka 300.00RUR Dostupno:1500.25RUR";
		receive("901", text);
		// A message from 901 stores no balance.
		assertNull(prefs(widget.mAppWidgetId).getString("lastBalance", null));
		receive("900", text);
		// The balance is the amount after "Dostupno:", not the purchase amount earlier in the same
		// text.
		assertEquals("1500.25", shown(widget, R.id.view_balance));
	}
}
