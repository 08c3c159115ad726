package com.norvevel.android.balancerobot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsMessage;

/**
 * Hands each incoming SMS to every widget, whose method may take a balance from it.
 */
public class SmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
			for (Widget widget : WidgetProvider.getAllWidgets(context)) {
				widget.parseSms(message);
			}
		}
	}
}
