/*
 * Holds the state and display of one balance widget. readPreferences turns the per-widget
 * preferences into a Method plus capability flags, and the set* methods render RemoteViews for the
 * idle, waiting, updating, error and result states. update(...) registers an alarm that starts
 * UpdateService, which calls updateFromService; that checks roaming and connectivity and then
 * calls mMethod.query(). setResult and setError each schedule the following run, so the widget
 * keeps rescheduling itself while updateTime is positive.
 */
package com.norvevel.android.balancerobot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsMessage;
import android.view.View;
import android.widget.RemoteViews;

import com.norvevel.android.balancerobot.methods.MethodOptimizer;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Widget {
	boolean internet;
	boolean sendSms;
	boolean mobileOperator;
	boolean parseSms;

	/**
	 * Every render indexes this array with style, so the stored "style" preference must be 0 to 4.
	 */
	final int[] styleLayout = {R.layout.widget_white, R.layout.widget_black, R.layout.widget_tr_white, R.layout.widget_tr_black, R.layout.widget_megafon};
	Method mMethod = null;
	public final Context mContext;
	protected final int mAppWidgetId;
	/**
	 * Set by updateFromService to record why a query was held back: no network, Wi-Fi required, or
	 * roaming.
	 */
	boolean internetWait = false;
	boolean wifiInternetWait = false;
	boolean homeWait = false;
	/**
	 * Plain-text balance, followed by the difference and the timestamp once setResult has built
	 * it; returned by getValue.
	 */
	String value = "";
	String prefix = "";
	String postfix = "";
	static final DateFormat dateFormatHHmmss = new SimpleDateFormat("HH:mm:ss");
	static final DateFormat dateFormatdMyyyy = new SimpleDateFormat("d.M.yyyy");
	/**
	 * Milliseconds between scheduled queries; zero or less stops updateLast and updateNext from
	 * scheduling.
	 */
	long updateTime = AlarmManager.INTERVAL_HOUR;
	int style = 0;
	String id = "";
	boolean doInRoaming = false;
	boolean mobileInternet = true;
	/**
	 * Delay in milliseconds after a call before updateAfterCall queries; zero or less disables it.
	 */
	long updateTimeAfterCall = 2000;
	SharedPreferences sharedPrefs = null;
	Bitmap prevBitmap = null;
	/**
	 * Only the no-method branch of updateIcon compares against this to skip resetting the logo.
	 */
	int prevIcon = -1;
	/**
	 * Consecutive failures since the last result; setResult resets it, setError uses it to choose
	 * the retry delay, and setWait() shows the error icon while it is above zero.
	 */
	int errorCount = 0;
	int count = 0;

	/**
	 * The placeholder layout is shown first; readPreferences must run before updateLast because
	 * updateLast does nothing without mMethod.
	 */
	public Widget(final Context context, final int appWidgetId) {
		mContext = context;
		mAppWidgetId = appWidgetId;

		if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_message);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
			appWidgetManager.updateAppWidget(mAppWidgetId, views);
		}

		SharedPreferences prefs = getSharedPreferences();
		readPreferences(prefs);

		updateLast();
	}

	public String getName() {
		return mMethod != null ? mMethod.getName() + " #" + mAppWidgetId: "" + mAppWidgetId;
	}
	public String getValue() {
		return value;
	}

	/**
	 * Cancels the pending alarm, then deletes this widget's entry, keyed by its id, from a shared
	 * preferences file that is distinct from the per-widget file used by getSharedPreferences.
	 */
	public void remove () {
		stop();
		SharedPreferences prefs = mContext.getSharedPreferences("com.norvevel.android.megafonbalance", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("" + mAppWidgetId);
		editor.commit();
	}

	/**
	 * Shows the stored last result and schedules the next query one updateTime after it. For
	 * example, a result dated 10:00 with an hour interval gives an 11:00 alarm. nextUpdate is the
	 * same Date object as result.date, so the shift also changes result.date after setResult has
	 * displayed it. With no stored result, a query is scheduled in 100 ms.
	 */
	public void updateLast() {
		if (mMethod != null) {
			BalanceResult result = mMethod.getLastResult();
			if (result != null) {
				setResult(result);
				Date nextUpdate = result.date;
				if (nextUpdate == null) nextUpdate = new Date();
				nextUpdate.setTime(nextUpdate.getTime() + updateTime);
				if (updateTime > 0)
					update(nextUpdate);
			} else {
				updateNow();
			}
		}
	}

	SharedPreferences getSharedPreferences() {
		if (sharedPrefs != null)
			return sharedPrefs;
		else {
			// Each widget has its own preferences file, named by appending its id, and it is
			// cached after the first lookup.
			sharedPrefs = mContext.getSharedPreferences("com.norvevel.android.megafonbalance." + mAppWidgetId, Context.MODE_PRIVATE);
			return sharedPrefs;
		}
	}

	/**
	 * Stops any running method before replacing it. An "optimizer" URL takes priority: the
	 * description stored in prefs is used if present, otherwise the optimizer is asked for it by
	 * the "method" name, and the result is stored back so the next read finds it.
	 */
	public void readPreferences(final SharedPreferences prefs) {
		if (mMethod != null)
			mMethod.stop();
		String method = prefs.getString("method", null);
		String optimizerUrl = prefs.getString("optimizer", null);
		if (optimizerUrl != null) {
			OptimizerMethodDesription mrd = OptimizerMethodDesription.read(prefs);
			if (mrd == null) {
				Optimizer optimizer = Optimizer.getOptimizer(optimizerUrl);
				mrd = optimizer.getMethodDescriptionForName(method);
			}
			if (mrd != null) {
				mrd.store(prefs);
				mMethod = new MethodOptimizer(this, mrd);
			} else
				mMethod = null;
		} else if (method != null) {
			mMethod = Method.createMethodForName (this, method);
		} else
			mMethod = null;
		prefix = prefs.getString("prefix", "");
		postfix = prefs.getString("postfix", "");
		// The capability flags come from the method class's MethodDescription annotation. The
		// timing and network settings are read only when there is a method, so without one they
		// keep their previous values.
		if (mMethod != null) {
			MethodDescription md = mMethod.getClass().getAnnotation(MethodDescription.class);
			internet = md.internet();
			sendSms = md.sendSms();
			mobileOperator = md.mobileOperator();
			parseSms = md.parseSms();
			updateTime = prefs.getLong("updateTime", AlarmManager.INTERVAL_HOUR);
			doInRoaming = prefs.getBoolean("roaming", false);
			mobileInternet = prefs.getBoolean("mobileInternet", true);
			updateTimeAfterCall = prefs.getLong("updateTimeAfterCall", 2000);
		}
		style = prefs.getInt("style", 0);
		id = prefs.getString("id", "");
	}

	public void setWait(String icon) {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), styleLayout[style]);

		views.setTextViewText(R.id.view_id, id);
		updateIcon(views);

		views.setImageViewResource(R.id.icon_info, R.drawable.icon_wait);
		views.setViewVisibility(R.id.icon_info, View.VISIBLE);

		// Using the widget id as request code gives each widget its own PendingIntent to the
		// configuration screen. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		Intent defineIntent = new Intent(mContext, ConfigureActivity.class);
		defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		defineIntent.setType(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mAppWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget, pendingIntent);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
	}

	/**
	 * Prefers a bitmap from the method and falls back to its resource icon. Without a method, the
	 * generic logo is set only when it differs from the last icon set.
	 */
	void updateIcon(RemoteViews views) {
		if (mMethod != null) {
			Bitmap newBitmap = mMethod.getBitmapIcon();
			if (newBitmap != null) {
				views.setImageViewBitmap(R.id.icon, newBitmap);
				prevBitmap = newBitmap;
			}
			else {
				int newIcon = mMethod.getResourceIcon();
				views.setImageViewResource(R.id.icon, newIcon);
				prevIcon = newIcon;
			}
		} else {
			int newIcon = R.drawable.custom_logo;
			if(newIcon != prevIcon) {
				views.setImageViewResource(R.id.icon, newIcon);
				prevIcon = newIcon;
			}
		}
	}

	/**
	 * Idle display used while an alarm is pending; the error icon stays visible until a result
	 * arrives.
	 */
	public void setWait() {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), styleLayout[style]);

		views.setTextViewText(R.id.view_id, id);
		updateIcon(views);

		if (errorCount > 0) {
			views.setImageViewResource(R.id.icon_info, R.drawable.icon_error);
			views.setViewVisibility(R.id.icon_info, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.icon_info, View.INVISIBLE);
		}

		Intent defineIntent = new Intent(mContext, ConfigureActivity.class);
		defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		defineIntent.setType(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mAppWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget, pendingIntent);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
	}

	public void setUpdating() {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), styleLayout[style]);
			
		views.setTextViewText(R.id.view_id, id);
		updateIcon(views);
		
		views.setImageViewResource(R.id.icon_info, R.drawable.icon_updating);
		views.setViewVisibility(R.id.icon_info, View.VISIBLE);

		Intent defineIntent = new Intent(mContext, ConfigureActivity.class);
		defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		defineIntent.setType(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mAppWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget, pendingIntent);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
	}

	/**
	 * Shows the message in the difference field, counts the failure and retries. The first and
	 * second failures retry after 1 s, the third and fourth after 2 s, and the fifth after 5 s.
	 * From the sixth failure on, retryDelay stays 0 and the regular updateNext interval applies.
	 */
	public void setError(String error) {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), styleLayout[style]);
		
		views.setTextViewText(R.id.view_id, id);
		updateIcon(views);
		
		views.setTextViewText(R.id.difference, error);
		views.setImageViewResource(R.id.icon_info, R.drawable.icon_error);
		views.setViewVisibility(R.id.icon_info, View.VISIBLE);

		Intent defineIntent = new Intent(mContext, ConfigureActivity.class);
		defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		defineIntent.setType(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mAppWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget, pendingIntent);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		appWidgetManager.updateAppWidget(mAppWidgetId, views);

		errorCount++;
		long retryDelay = 0;
		switch (errorCount) {
			case 1: retryDelay = 1000; break;
			case 2: retryDelay = 1000; break;
			case 3: retryDelay = 2000; break;
			case 4: retryDelay = 2000; break;
			case 5: retryDelay = 5000; break;
		}
		if(retryDelay > 0)
			update(retryDelay);
		else
			updateNext();
	}

	/**
	 * Checks run in a fixed order: roaming, for internet or SMS methods; then whether any network
	 * is active; then whether a Wi-Fi-only setting forbids mobile data. Each skip schedules the
	 * regular next run before calling setWait(String), because update(Date) calls setWait(), which
	 * would otherwise replace the wait icon. An exception from query goes to setError and its
	 * retry schedule.
	 */
	public void updateFromService() {
		if (mMethod == null) {
			setError("No method");
			return;
		}
		if (internet || sendSms)  {
			homeWait = false;
			if (isRoaming() && ! doInRoaming) {
				homeWait = true;
				updateNext();
				setWait("home");
				return;
			}
		}
		if (internet) {
			internetWait = false;
			wifiInternetWait = false;
			if (! isInternet()) {
				// Records which kind of network is being waited for, based on whether mobile data
				// is allowed.
				if (mobileInternet) internetWait = true;
				else wifiInternetWait = true;
				updateNext();
				setWait("inet");
				return;
			}
			if (isMobileInternet() && !mobileInternet) {
				wifiInternetWait = true;
				updateNext();
				setWait("wifi");
				return;
			}
		}
		setUpdating();
		try {
			if (mMethod != null) {
				count++;
				mMethod.query ();
			} else
				setError ("No method");
		} catch (Exception e) {
			setError (e.getMessage());
		}
	}

	public void updateNow() {
		update (100);
	}

	public void updateWakeup() {
		update (2000);
	}

	/**
	 * Only methods flagged mobileOperator are re-queried after a call.
	 */
	public void updateAfterCall() {
		if (mMethod != null && mobileOperator) {
			if (updateTimeAfterCall > 0)
				update (updateTimeAfterCall);
		}
	}

	public void updateNext() {
		if (updateTime > 0)
			update (updateTime);
	}

	public void stop() {
		if (mMethod != null)
			mMethod.stop();
		Intent defineIntent = new Intent(mContext, UpdateService.class);
		defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		defineIntent.setType(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// This builds the same PendingIntent that update(Date) registers, matched by request code
		// and intent, so cancelling it stops the pending alarm from firing.
		PendingIntent pendingIntent = PendingIntent.getService(mContext, mAppWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		pendingIntent.cancel();
	}

	/**
	 * delay is in milliseconds, so update(2000) fires about two seconds from now.
	 */
	public void update(final long delay) {
		// Converts the relative delay to an absolute time for the alarm overload below.
		Date date = new Date();
		date.setTime(date.getTime() + delay);
		update(date);
	}

	public void update(final Date date) {
		// Only methods that use the internet or send SMS are scheduled. Cancelling first keeps at
		// most one alarm per widget. RTC alarms do not wake the device; they fire once it is
		// awake.
		if (mMethod != null && (internet || sendSms)) {
			setWait ();
			Intent defineIntent = new Intent(mContext, UpdateService.class);
			defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			defineIntent.setType(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			PendingIntent pendingIntent = PendingIntent.getService(mContext, mAppWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			try {
				alarms.cancel(pendingIntent);
			} catch (Exception e) {}
			alarms.set(AlarmManager.RTC, date.getTime(), pendingIntent);
		}
	}

	/**
	 * A success clears the error count. The difference is computed against the "prevBalance"
	 * string in the widget's preferences. For example, 105 against "100" gives "+5" through the
	 * "+" prefix, and 98.2 against "100.5" gives "-2.3". An equal balance shows nothing, and an
	 * unparsable stored value shows the exception message.
	 */
	public void setResult(BalanceResult result) {
		errorCount = 0;
		RemoteViews views = new RemoteViews(mContext.getPackageName(), styleLayout[style]);
		views.setTextViewText(R.id.view_id, id);
		views.setTextViewText(R.id.view_balance, this.prefix + result.balance.toPlainString() + this.postfix);
		value = result.balance.toPlainString();
		updateIcon(views);
		
		SharedPreferences prefs = getSharedPreferences();
		String prevBalance = prefs.getString("prevBalance", null);
		
		String dif = "";
		if (prevBalance == null)
			dif = "";
		if (prevBalance != null && result.balance != null) {
			try {
				BigDecimal prevBalanceDecimal = new BigDecimal (prevBalance);
				BigDecimal balanceDif = result.balance.subtract(prevBalanceDecimal);

				NumberFormat nf = NumberFormat.getInstance();
				// The default NumberFormat keeps at most three fraction digits, so longer
				// differences are rounded for display.
				if (nf instanceof DecimalFormat) {
					((DecimalFormat) nf).setPositivePrefix("+");
				}

				if (balanceDif.compareTo(BigDecimal.ZERO) != 0) {
					dif = nf.format (balanceDif);
					value += " " + dif;
				}
			} catch (Exception e) {
				dif = e.getMessage();
			}
		}

		views.setTextViewText(R.id.difference, dif);
		views.setViewVisibility(R.id.icon_info, View.INVISIBLE);
		
		DateFormat timefmt = dateFormatHHmmss;
		Date today = new Date();
		// Local midnight today: results from earlier days show d.M.yyyy, and today's show
		// HH:mm:ss.
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		
		String timestamp = "";
		if (result.date != null) {
			if (result.date.before(today))
				timefmt = dateFormatdMyyyy;
			timestamp = timefmt.format(result.date);
			value += " от " + timestamp;
		}
		views.setTextViewText(R.id.view_date, timestamp);
		
		Intent defineIntent = new Intent(mContext, ConfigureActivity.class);
		defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		defineIntent.setType(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mAppWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget, pendingIntent);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
	 
		updateNext();
	}

	/**
	 * Only methods whose annotation enables SMS parsing receive incoming messages.
	 */
	public void parseSms (SmsMessage smsMessage) {
		if (mMethod != null && parseSms) {
			mMethod.parseSms (smsMessage);
		}
    }
	
	boolean isMobileInternet() {
		ConnectivityManager conn = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo(); 
		
		// No active network means no connection, so the mobile-data check is false.
		if (info == null)
			return false;

		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return true;
		else 
			return false;
	}
	
	boolean isInternet() {
		ConnectivityManager conn = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo(); 

		// Any non-null active network counts as internet access here.
		if (info == null)
			return false;
		else 
			return true;
	}

	boolean isRoaming () {
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.isNetworkRoaming();
	}

}
