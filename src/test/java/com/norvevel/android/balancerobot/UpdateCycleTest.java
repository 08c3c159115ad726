/*
 * Drives a widget's update cycle end to end. A placed widget is scheduled with updateNow, and the
 * alarm is fired to run UpdateService and the method's query thread. The test then reads the
 * widget's views and the next alarm in AlarmManager. Further cases cover a failed login, a missing
 * network held until a connectivity broadcast, and an outgoing call whose end requests an update.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.context;
import static com.norvevel.android.balancerobot.TestWidgets.fireAlarm;
import static com.norvevel.android.balancerobot.TestWidgets.place;
import static com.norvevel.android.balancerobot.TestWidgets.shown;
import static com.norvevel.android.balancerobot.TestWidgets.statusIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 6: the widget's alarm, UpdateService, the method, and what holds a query back. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCycleTest {
	AlarmManager alarms;

	@Before
	public void setUp() {
		WidgetProvider.widgets.clear();
		// The phone listener is a static field and would carry over between tests.
		PhoneStateReceiver.phoneListener = null;
		alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Milliseconds from now until the next scheduled alarm. It is read as a window because some
	 * time passes between scheduling and checking.
	 */
	long nextAlarmIn() {
		return shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
	}

	@Test
	public void alarmShowsBalanceChangeAndTime() throws Exception {
		// The stored balances are both 160.30, so a fetched 152.30 gives a change of -8. The
		// prefix is put before the shown balance.
		Widget widget = place("method", "Мегафон", "region", "Москва", "login", "9261234567", "password", "mf-secret",
				"lastBalance", "160.30", "prevBalance", "160.30", "prefix", "Б: ");
		widget.updateNow();
		fireAlarm(widget);
		assertEquals("Б: 152.30", shown(widget, R.id.view_balance));
		assertEquals("-8", shown(widget, R.id.difference));
		// Only the first five characters, hours and minutes, are compared with the current time.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), shown(widget, R.id.view_date).substring(0, 5));
		// 0 means the status icon is hidden after a good query.
		assertEquals(0, statusIcon(widget));
		// After a success, the next regular alarm is more than 59 minutes away.
		assertTrue(nextAlarmIn() > 59 * 60 * 1000);
	}

	@Test
	public void wrongPasswordShowsErrorAndRetriesAfterOneSecond() throws Exception {
		Widget widget = place("method", "Мегафон", "region", "Москва", "login", "9261234567", "password", "wrong");
		widget.updateNow();
		fireAlarm(widget);
		assertEquals("empty", shown(widget, R.id.difference));
		assertEquals(R.drawable.icon_error, statusIcon(widget));
		// A failed login is retried after about one second, which the window of 500 to 1000 ms
		// checks.
		assertTrue(nextAlarmIn() <= 1000 && nextAlarmIn() > 500);
	}

	@Test
	public void noNetworkHoldsQueryUntilNetworkStateReceiverWakesIt() throws Exception {
		Widget widget = place("method", "Мегафон", "region", "Москва", "login", "9261234567", "password", "mf-secret");
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = connectivity.getActiveNetworkInfo();
		// With no active network, the service must hold the query back.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		widget.updateNow();
		fireAlarm(widget);
		// No query thread was started, and internetWait marks the widget as waiting for a network.
		assertNull(widget.mMethod.thread);
		assertTrue(widget.internetWait);
		assertEquals(R.drawable.icon_wait, statusIcon(widget));
		// Waiting does not bring the regular alarm forward.
		assertTrue(nextAlarmIn() > 59 * 60 * 1000);

		// The active network is restored before the broadcast so the wait can end.
		shadowOf(connectivity).setActiveNetworkInfo(active);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		// Idling the main looper delivers the broadcast to the network state receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver asks for an update in about two seconds, 1500 to 2000 ms from now.
		assertTrue(nextAlarmIn() <= 2000 && nextAlarmIn() > 1500);
		fireAlarm(widget);
		assertEquals("152.30", shown(widget, R.id.view_balance));
	}

	@Test
	public void outgoingCallEndAsksForUpdate() throws Exception {
		Widget widget = place("method", "Мегафон", "region", "Москва", "login", "9261234567", "password", "mf-secret");
		TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		context().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
		// The outgoing call broadcast must be delivered before the call state changes, so the
		// listener exists when they happen.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// While the call is off hook, nothing is scheduled.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(nextAlarmIn() <= 2000 && nextAlarmIn() > 1500);
		// The end of the call schedules exactly one alarm, about two seconds ahead.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}
}
