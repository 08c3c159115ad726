/*
 * Checks that HttpQueryActivity turns the forms on a login page into the widget's stored query.
 * The screen is opened from the settings menu, and loads the query's URL. The forms list that the
 * page script would report through an alert is delivered straight to the WebChromeClient.
 * Confirming the dialog stores the query and closes the screen. The widget, after rereading its
 * preferences, gets its balance with that query.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.place;
import static com.norvevel.android.balancerobot.TestWidgets.prefs;
import static com.norvevel.android.balancerobot.TestWidgets.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: the login page's forms, reported by the page script's alert, become the stored query. */
@RunWith(RobolectricTestRunner.class)
public class HttpQueryActivityTest {

	@Test
	public void pageFormsBecomeStoredQuery() throws Exception {
		WidgetProvider.widgets.clear();
		// A query that is only a URL, so the screen opens that page for the forms to be read from
		// it.
		Widget widget = place("method", "Custom", "login", "9031234567", "password", "bee-pass",
				"query", "https://uslugi.beeline.ru", "parse", "<td>(-?\\d+[.,]\\d+)</td>");
		ConfigureActivity settings = TestWidgets.configure(widget);
		shadowOf(settings).clickMenuItem(R.id.menu_httpquery);
		Intent open = shadowOf(settings).getNextStartedActivity();
		HttpQueryActivity activity = Robolectric.buildActivity(HttpQueryActivity.class, open).setup().get();
		WebView page = (WebView) activity.findViewById(R.id.appView);
		// Robolectric's WebView records the URL instead of fetching it.
		assertEquals("https://uslugi.beeline.ru", shadowOf(page).getLastLoadedUrl());

		// The host runs no page script: its alert, which menu_querysetup's script raises, is delivered here.
		String forms = "<a><f n=\"search\" a=\"/find\">\n<i t=\"text\" n=\"q\"></i>\n</f>\n"
				+ "<f n=\"login\" a=\"https://uslugi.beeline.ru/loginPage.do\">\n<i t=\"hidden\" n=\"lt\">1</i>\n"
				+ "<i t=\"text\" n=\"userName\">9031234567</i>\n<i t=\"password\" n=\"password\">bee-pass</i>\n<i t=\"text\" n=\"code\"></i>\n</f>\n</a>";
		// The JsResult callback does nothing, since the test does not wait for the page script to
		// continue.
		shadowOf(page).getWebChromeClient().onJsAlert(page, "https://uslugi.beeline.ru", forms, new JsResult(r -> { }));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main thread by the button, so the preference is written
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the login form is kept. Its action is followed by each input as name=value, with
		// the login and password values turned into placeholders and an empty input written as
		// "code=".
		assertEquals("@https://uslugi.beeline.ru\nhttps://uslugi.beeline.ru/loginPage.do lt=1 userName=<%LOGIN%> password=<%PASSWORD%> code=",
				prefs(widget.mAppWidgetId).getString("query", null));
		assertTrue(activity.isFinishing());
		// Opened again, the screen shows the stored query's page.
		WebView again = (WebView) Robolectric.buildActivity(HttpQueryActivity.class, open).setup().get().findViewById(R.id.appView);
		assertEquals("https://uslugi.beeline.ru", shadowOf(again).getLastLoadedUrl());

		// The widget keeps its loaded settings until it rereads them, so the new query takes
		// effect only after this.
		widget.readPreferences(prefs(widget.mAppWidgetId));
		widget.mMethod.queryNormal();
		assertEquals("87.15", shown(widget, R.id.view_balance));
	}
}
