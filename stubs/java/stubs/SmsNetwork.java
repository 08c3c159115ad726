/*
 * Stand-in for the mobile network's delivery of an incoming SMS. It is not the network: it makes a
 * GSM SMS-DELIVER PDU (numeric sender, text in UCS-2) and sends the SMS_RECEIVED broadcast that
 * the phone sends when a message arrives.
 */
package stubs;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SmsNetwork {
	private SmsNetwork() {
	}

	/** Delivers a text of at most 70 characters from a numeric sender ("900", "+79261234567"). */
	public static void deliver(Context context, String sender, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu(sender, text) });
		intent.putExtra("format", "3gpp");
		context.sendBroadcast(intent);
	}

	static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = sender.replace("+", "");
		pdu.write(digits.length());
		pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
		writeSemiOctets(pdu, digits);
		pdu.write(0x00); // protocol identifier
		pdu.write(0x08); // UCS-2
		writeSemiOctets(pdu, new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + "00"); // arrival time, UTC
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	/** Digits two to an octet, the first in the low half; an odd count ends with F. */
	static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | low);
		}
	}
}
