/*
 * Base class for balance-checking methods bound to a widget. A subclass supplies getHttp and
 * parseHttp, or the SMS regexes stored in preferences are used, and every result goes through
 * setResult into the widget's shared preferences, the balance table and the widget display. query
 * runs queryNormal on a background thread and stops any earlier one first. Static helpers keep a
 * lazily built registry of method classes and find or create them by the name in their
 * MethodDescription annotation.
 */
package com.norvevel.android.balancerobot;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.gsm.SmsMessage;
import android.view.Window;
import android.widget.Toast;

import com.norvevel.android.balancerobot.methods.MethodCustom;
import com.norvevel.android.balancerobot.methods.MethodOptimizer;
import com.norvevel.android.balancerobot.methods.MethodSms;
import com.norvevel.android.balancerobot.methods.MethodTest;
import com.norvevel.android.balancerobot.methods.internet.MethodAkado;
import com.norvevel.android.balancerobot.methods.internet.MethodComstarWiMAX;
import com.norvevel.android.balancerobot.methods.internet.MethodOnlime;
import com.norvevel.android.balancerobot.methods.internet.MethodSpeedyline;
import com.norvevel.android.balancerobot.methods.mobile.MethodBeeline;
import com.norvevel.android.balancerobot.methods.mobile.MethodEtk;
import com.norvevel.android.balancerobot.methods.mobile.MethodMeltetra;
import com.norvevel.android.balancerobot.methods.mobile.MethodKievstar;
import com.norvevel.android.balancerobot.methods.mobile.MethodMegafon;
import com.norvevel.android.balancerobot.methods.mobile.MethodMotiv;
import com.norvevel.android.balancerobot.methods.mobile.MethodMts;
import com.norvevel.android.balancerobot.methods.mobile.MethodNovotelecom;
import com.norvevel.android.balancerobot.methods.mobile.MethodUcabinet;
import com.norvevel.android.balancerobot.methods.mobile.MethodVodafone;
import com.norvevel.android.balancerobot.methods.payment.MethodQiwi;
import com.norvevel.android.balancerobot.methods.payment.MethodSberbankMobile;
import com.norvevel.android.balancerobot.methods.payment.MethodW1;
import com.norvevel.android.balancerobot.methods.telephony.MethodBetamax;
import com.norvevel.android.balancerobot.methods.telephony.MethodSipNet;
import com.norvevel.android.balancerobot.methods.telephony.MethodSkype;
import com.norvevel.android.balancerobot.methods.telephony.MethodTalkPad;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@MethodDescription(name = "Абстрактный метод", icon = R.drawable.custom_logo, regions = "", internet = false, mobileOperator = false, sendSms = false, parseSms = false, parseSmsCustom = false, customQuery = false, login = false, password = false)
public abstract class Method {

	/**
	 * One SimpleDateFormat per thread, because the class is not thread-safe and dates are
	 * formatted and parsed both on caller threads and on query threads; the same pattern writes
	 * lastDate and reads it back.
	 */
	static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
	};
	/**
	 * Annotation of the concrete subclass, or null when it has none; the constructor derives icon
	 * and name from it.
	 */
	final MethodDescription descr;

	/**
	 * Prefers lastBalance and lastDate from the widget preferences, using the current time when
	 * only the date is missing; otherwise falls back to the newest row for this widget in the
	 * balance table. Having no stored data, or any exception such as an unparsable date, yields
	 * null.
	 */
	public BalanceResult getLastResult() {
		BalanceResult result = null;
		SharedPreferences userDetails = getSharedPreferences();
		try {
			String lastBal = userDetails.getString("lastBalance", null);
			if (lastBal != null) {
				String sdate = userDetails.getString("lastDate", null);
				Date date = null;
				if (sdate != null) {
					date = dateFormat.get().parse(sdate);
				} else {
					date = new Date();
				}
				result = new BalanceResult(lastBal, date);
			} else {
				if (mWidget != null) {
					SQLiteDatabase db;
					DatabaseHelper dbHelper = new DatabaseHelper(mWidget.mContext);
					db = dbHelper.getReadableDatabase();

					final String[] FROM = { "_id", "LASTDATE", "BALANCE" };
					// Descending LASTDATE with limit 1 picks the latest row, because dates in this
					// fixed-width pattern sort as text in time order.
					final Cursor cursor = db.query("balance", FROM, "WIDGETID=" + mWidget.mAppWidgetId, null, null, null, "LASTDATE DESC", "1");
					try {
						if (cursor.moveToFirst()) {
							String sdate = cursor.getString(cursor.getColumnIndex("LASTDATE"));
							String balance = cursor.getString(cursor.getColumnIndex("BALANCE"));
							Date date = dateFormat.get().parse(sdate);
							result = new BalanceResult(balance, date);
						}
					} finally {
						cursor.close();
						db.close();
						dbHelper.close();
					}
				}
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	public String getName() {
		return name;
	}

	public int getResourceIcon() {
		return icon;
	}

	public Bitmap getBitmapIcon() {
		return null;
	}

	/**
	 * Filled on the first getAllClasses call and returned unchanged after that.
	 */
	static ArrayList<Class> allClasses = null;

	/**
	 * This order is also the order of getMethodsNames, and the lookups by name return the first
	 * class whose annotation name matches. The optimizer class is not in this list;
	 * createMethodForName handles it separately.
	 */
	static public ArrayList<Class> getAllClasses() {
		if (allClasses != null) {
			return allClasses;
		} else {
			ArrayList<Class> cs = new ArrayList<Class>();
			cs.add(MethodTest.class);
			cs.add(MethodMegafon.class);
			cs.add(MethodBeeline.class);
			cs.add(MethodMts.class);
			cs.add(MethodMeltetra.class);
			cs.add(MethodKievstar.class);
			cs.add(MethodMotiv.class);
			cs.add(MethodEtk.class);
			cs.add(MethodVodafone.class);
			cs.add(MethodSkype.class);
			cs.add(MethodUcabinet.class);
			cs.add(MethodSpeedyline.class);
			cs.add(MethodNovotelecom.class);
			cs.add(MethodAkado.class);
			cs.add(MethodOnlime.class);
			cs.add(MethodQiwi.class);
			cs.add(MethodComstarWiMAX.class);
			cs.add(MethodSipNet.class);
			cs.add(MethodBetamax.class);
			cs.add(MethodTalkPad.class);
			cs.add(MethodW1.class);
			cs.add(MethodSberbankMobile.class);

			cs.add(MethodCustom.class);
			cs.add(MethodSms.class);

			allClasses = cs;
			return cs;
		}
	}

	static String[] methodNames = null;

	/**
	 * Names follow the order of getAllClasses: the annotation name, or the simple class name when
	 * a class has none. Such a fallback name is not found by the lookup methods, which compare
	 * annotation names only. Cached after the first call.
	 */
	static public String[] getMethodsNames() {
		if (methodNames != null) {
			return methodNames;
		} else {
			ArrayList<String> cs = new ArrayList<String>();
			ArrayList<Class> cls = getAllClasses();
			for (Class cl : cls) {
				String nn = cl.getSimpleName();
				MethodDescription nd = (MethodDescription) cl.getAnnotation(MethodDescription.class);
				if (nd != null) {
					nn = nd.name();
				}
				if (nn != null) {
					cs.add(nn);
				}
			}
			methodNames = cs.toArray(new String[0]);
			return methodNames;
		}
	}

	/**
	 * Exact, case-sensitive match on the annotation name; null for a null name or no match.
	 */
	static public Class getMethodClassForName(String name) {
		if (name != null) {
			ArrayList<Class> cls = getAllClasses();
			for (Class cl : cls) {
				MethodDescription nd = (MethodDescription) cl.getAnnotation(MethodDescription.class);
				if ((nd != null) && name.equals(nd.name())) {
					return cl;
				}
			}
		}
		return null;
	}

	static public MethodDescription getMethodDescriptionForName(String name) {
		if (name != null) {
			ArrayList<Class> cls = getAllClasses();
			for (Class cl : cls) {
				MethodDescription nd = (MethodDescription) cl.getAnnotation(MethodDescription.class);
				if ((nd != null) && name.equals(nd.name())) {
					return nd;
				}
			}
		}
		return null;
	}

	/**
	 * "Optimizer" is matched case-insensitively and built directly. Other classes need a public
	 * constructor taking a Widget, and every reflection failure, including an exception thrown by
	 * that constructor, is swallowed, so null means either an unknown name or a failed
	 * construction.
	 */
	static public Method createMethodForName(Widget widget, String name) {
		Method method = null;
		if (name == null) {
		} else if (name.equalsIgnoreCase("Optimizer")) {
			method = new MethodOptimizer(widget);
		} else {
			ArrayList<Class> cls = getAllClasses();
			for (Class cl : cls) {
				MethodDescription nd = (MethodDescription) cl.getAnnotation(MethodDescription.class);
				if ((nd != null) && name.equals(nd.name())) {
					try {
						Constructor construct;
						construct = cl.getConstructor(Widget.class);
						method = (Method) construct.newInstance(widget);
					} catch (NoSuchMethodException e) {
					} catch (SecurityException e) {
					} catch (InstantiationException e) {
					} catch (IllegalAccessException e) {
					} catch (IllegalArgumentException e) {
					} catch (InvocationTargetException e) {
					}
					// only the first class with a matching name is tried
					break;
				}
			}

		}
		return method;
	}

	final Widget mWidget;
	/**
	 * Read from the widget preferences once, at construction.
	 */
	final String login;
	/**
	 * Annotation or class name plus ":login" when a login is set.
	 */
	final String name;

	final int icon;

	public Method(final Widget widget) {
		mWidget = widget;
		// getClass() is the runtime subclass, so each subclass's own annotation supplies the icon;
		// without one the generic custom icon is used.
		descr = this.getClass().getAnnotation(MethodDescription.class);
		if (descr == null) {
			icon = R.drawable.custom_logo;
		} else {
			icon = descr.icon();
		}

		login = getSharedPreferences().getString("login", null);

		// With annotation name "X" and login "123", name becomes "X:123". An empty login gives
		// just "X". Without the annotation, the simple class name stands for "X".
		String n = (descr == null) ? this.getClass().getSimpleName() : descr.name();
		if ((login == null) || (login.length() <= 0)) {
			name = n;
		} else {
			name = n + ":" + login;

		}
	}

	/**
	 * A null page from getHttp ends the query with neither result nor error. A page that parseHttp
	 * cannot turn into a result reports "empty"; with the base getHttp returning "" and parseHttp
	 * returning null, an unoverridden method always reports "empty".
	 */
	public void queryNormal() throws Exception {
		String html = getHttp();

		if (html != null) {
			final BalanceResult res = parseHttp(html);
			if (res != null) {
				setResult(res);
			} else {
				setError("empty");
			}
		}
	}

	/**
	 * Acts only on a thread that is still running; a finished thread stays referenced until the
	 * next query replaces it.
	 */
	public void stop() {
		if (thread != null && thread.isAlive()) {
			thread.stop();
			thread = null;
		}
	}

	/**
	 * Thread started by the latest queryThread call.
	 */
	Thread thread = null;

	public void queryThread() throws Exception {
		// чтобы не плодить потоки
		stop();
		final Method method = this;

		// run cannot throw checked exceptions, so any failure becomes a widget error carrying its
		// localized message.
		thread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					method.queryNormal();
				} catch (Exception ex) {
					method.setError(ex.getLocalizedMessage());
				}
			}
		};
		thread.start();

	}

	/**
	 * Returns as soon as the thread starts; the outcome arrives later through setResult or
	 * setError.
	 */
	public void query() throws Exception {
		queryThread();
	}

	/**
	 * Empty rather than null, so queryNormal still calls parseHttp.
	 */
	public String getHttp() throws Exception {
		return "";
	}

	public BalanceResult parseHttp(String html) throws Exception {
		return null;
	}

	/**
	 * Removes the custom SMS and query settings but keeps the login and the stored balances.
	 */
	public void clearPreferences() {
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.remove("smsfrom");
		edit.remove("smsparse");
		edit.remove("query");
		edit.remove("parse");
		edit.commit();
	}

	/**
	 * Deletes this widget's balance rows and cached balances, leaving configuration keys in place.
	 */
	public void clear() {
		DatabaseHelper db = new DatabaseHelper(mWidget.mContext);
		db.clearData(mWidget.mAppWidgetId);
		db.close();
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.remove("prevBalance");
		edit.remove("lastBalance");
		edit.remove("lastDate");
		edit.commit();
	}

	@SuppressWarnings("deprecation")
	public void parseAllIncomingSms(final Activity activity) {
		if (activity != null) {
			activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);
			Toast.makeText(activity, "Parse SMS", Toast.LENGTH_LONG).show();
		}
		// The whole inbox is read oldest first, so each later match overwrites lastBalance and the
		// newest matching message ends up as the current balance.
		Uri inbox = Uri.parse("content://sms/inbox");
		ContentResolver cr = mWidget.mContext.getContentResolver();
		String[] reqCols = new String[] { "_id", "thread_id", "address", "person", "date", "body" };

		Cursor c = cr.query(inbox, reqCols, null, null, "date ASC");
		int count = 0;
		try {
			while (c.moveToNext()) {
				if (activity != null) {
					// Window.PROGRESS_END is 10000, so each counted message adds 100, or one
					// percent: after 50 messages the bar is half full, and it is full at 100.
					activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, (count * Window.PROGRESS_END / 100));
				}
				String number = c.getString(c.getColumnIndex("address"));
				String body = c.getString(c.getColumnIndex("body"));
				long date = c.getLong(c.getColumnIndex("date"));
				if ((number != null) && (body != null)) {
					BalanceResult result = parseSms(number, body);
					if (result != null) {
						// The message's own time replaces the parse time that parseSms stamps, so
						// history rows carry when the SMS arrived.
						result.date = new Date(date);
						// Stored directly rather than through setResult, so the widget is not
						// redrawn for each message.
						storeResult(result);
						storeDatabase(result);
					}
					count++;
				}
			}
		} finally {
			c.close();
		}
		System.gc();
		if (activity != null) {
			activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_END);
		}
	}

	/**
	 * prevBalance keeps the balance from before the latest change. With lastBalance 100 and
	 * prevBalance 90, a new 80 sets prevBalance to 100 and lastBalance to 80, while a repeated 100
	 * leaves prevBalance at 90. When no earlier pair is stored, prevBalance is set to the new
	 * balance.
	 */
	void storeResult(BalanceResult result) {
		SharedPreferences userDetails = getSharedPreferences();
		SharedPreferences.Editor edit = userDetails.edit();
		String lastBal = userDetails.getString("lastBalance", null);
		String prevBal = userDetails.getString("prevBalance", null);
		if ((prevBal != null) && (lastBal != null) && (result.balance != null)) {
			// compareTo ignores scale, so "100" and "100.00" count as the same balance.
			BigDecimal bsBalance = new BigDecimal(lastBal);
			if (bsBalance.compareTo(result.balance) != 0) {
				edit.putString("prevBalance", lastBal);
			}
		} else {
			edit.putString("prevBalance", result.balance.toPlainString());
		}
		edit.putString("lastBalance", result.balance.toPlainString());
		edit.putString("lastDate", dateFormat.get().format(result.date));
		edit.commit();
	}

	public void storeDatabase(BalanceResult result) {
		if ((result.balance != null) && (result.date != null)) {
			DatabaseHelper db = new DatabaseHelper(mWidget.mContext);
			db.insert(mWidget.mAppWidgetId, result.date, result.balance);
			db.close();
		}
	}

	/**
	 * Only results with both balance and date are stored, but every result is passed on to the
	 * widget.
	 */
	protected void setResult(BalanceResult result) {
		if ((result.balance != null) && (result.date != null)) {
			storeResult(result);
			storeDatabase(result);
		}
		if (mWidget != null) {
			mWidget.setResult(result);
		}
	}

	protected void setError(String error) {
		if (mWidget != null) {
			mWidget.setError(error);
		}
	}

	/**
	 * Null without a widget; parseSms checks for that null.
	 */
	protected SharedPreferences getSharedPreferences() {
		if (mWidget != null) {
			return mWidget.getSharedPreferences();
		} else {
			return null;
		}
	}

	/**
	 * Handles one incoming message; a non-matching message is ignored, with no error reported.
	 */
	public void parseSms(SmsMessage sms) {
		String from = sms.getOriginatingAddress();
		String body = sms.getMessageBody();
		if (body != null) {
			final BalanceResult result = parseSms(from, body);
			if (result != null) {
				setResult(result);
			}
		}
	}

	/**
	 * The sender must match smsfrom in full, while smsparse only has to occur somewhere in the
	 * body. An invalid regex in either setting yields null instead of an exception.
	 */
	public BalanceResult parseSms(String from, String body) {
		SharedPreferences preferences = getSharedPreferences();
		if (preferences == null) {
			return null;
		}
		Pattern pattern;
		Pattern patternFrom;
		try {
			// A missing smsparse compiles to the empty pattern, which find() matches at once with
			// no groups, so the body then yields null.
			pattern = Pattern.compile(preferences.getString("smsparse", ""));
			patternFrom = Pattern.compile(preferences.getString("smsfrom", ""));
		} catch (Exception ex) {
			return null;
		}
		Matcher matcherFrom = patternFrom.matcher(from);

		// an empty sender pattern accepts any sender
		if ((patternFrom.pattern().length() == 0) || matcherFrom.matches()) {
			Matcher matcher = pattern.matcher(body);
			if (matcher.find()) {
				String balance;
				// patterns joined with "|" leave the groups of the other alternatives null
				ArrayList<String> groups = new ArrayList<String>();
				for (int i = 1; i <= matcher.groupCount(); i++) {
					if (matcher.group(i) != null) {
						groups.add(matcher.group(i));
					}
				}

				// One non-null group is the whole amount with a decimal comma turned into a point,
				// so "12,50" gives "12.50". Two or more join the first two as integer and
				// fraction, so "12" and "50" give "12.50". No group gives null.
				if (groups.size() == 1) {
					balance = groups.get(0).replace(",", ".");
				} else if (groups.size() < 2) {
					return null;
				} else {
					balance = groups.get(0) + "." + groups.get(1);
				}
				// Stamped with the current time; parseAllIncomingSms replaces it with the message
				// date.
				return new BalanceResult(balance, new Date());

			}
		}
		return null;
	}
}
