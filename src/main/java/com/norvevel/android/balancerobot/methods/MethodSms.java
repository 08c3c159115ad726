/*
 * Asks for the balance by text message and waits for the reply. queryNormal sends the stored text
 * to the stored number, sets smsWait and then polls it once a second; parseSms, called with an
 * incoming message, and stop both clear the flag, which ends the wait. smsWait is volatile so a
 * change made on another thread is seen by the polling loop.
 */
package com.norvevel.android.balancerobot.methods;

import android.content.SharedPreferences;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;

import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

@MethodDescription(
    name = "SMS",
    icon = R.drawable.sms_logo,
    descrId = R.string.sms_descr,
    internet = false,
    mobileOperator = true,
    regions = "",
    login = false,
    password = false,
    sendSms = true,
    parseSms = true,
    customQuery = false,
    parseSmsCustom = true
)
public final class MethodSms extends Method {
	volatile boolean smsWait = false;

	public MethodSms(Widget widget) {
		super(widget);
	}
	
	@Override
	public String getName() {
		// The name comes from the class's MethodDescription annotation, or null if it is absent.
		MethodDescription descr = this.getClass().getAnnotation(MethodDescription.class);
		return (descr == null) ? null : descr.name();
	}

	@Override
	public void parseSms(SmsMessage message) {
		smsWait = false;
		super.parseSms(message);
	}

	@Override
	public void stop() {
		smsWait = false;
		super.stop();
	}

	@Override
	public void queryNormal() {
		try {
			SmsManager sm = SmsManager.getDefault();
			SharedPreferences prefs = getSharedPreferences();
			String phone = prefs.getString("smsto", "000100");
			String text = prefs.getString("smstext", "B");
			// An empty number sends nothing, but the wait below still runs until a message or stop
			// ends it.
			if (phone.length() > 0) {
				sm.sendTextMessage(phone, null, text, null, null);
			}
		} catch (Exception ex) {
			setError(ex.getLocalizedMessage());
		}
		smsWait = true;
		try {
			while (smsWait) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException ex) {
			// An interrupt also ends the wait, reported as an error.
			setError("Interrupted");
		}
	}
}
