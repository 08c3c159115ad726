/*
 * Checks HttpSetupActivity against a widget whose method is given a region, login and password.
 * The page is fetched on a background thread and handed to the main looper, so the test polls
 * until the html field fills. Then Find must show the parsed balance in a dialog, and the text
 * view must show the page with its tags stripped.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: HttpSetupActivity shows the page of the widget's query, and Find shows its balance. */
@RunWith(RobolectricTestRunner.class)
public class HttpSetupActivityTest {

	@Test
	public void showsQueryPageAndFindsBalance() throws Exception {
		WidgetProvider.widgets.clear();
		// place stores these key and value pairs as the widget's preferences and returns the
		// widget built from them.
		Widget widget = place("method", "Мегафон", "region", "Москва", "login", "9261234567", "password", "mf-secret");
		ConfigureActivity settings = TestWidgets.configure(widget);
		shadowOf(settings).clickMenuItem(R.id.menu_httpsetup);
		HttpSetupActivity activity = Robolectric.buildActivity(HttpSetupActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		// Up to 200 tries of 50 ms, so 10 seconds. Each idle runs the UI-thread runnable that sets
		// html once the fetch is done.
		for (int i = 0; i < 200 && activity.html.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		WebView page = (WebView) activity.findViewById(R.id.appView);
		// The recorded loadDataWithBaseURL call holds the page data, so the test can check it
		// without rendering.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<BALANCE>152.30</BALANCE>"));

		shadowOf(activity).clickMenuItem(R.id.menu_htmlfind);
		assertEquals("152.30", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The stripped page may keep line breaks around the number, hence trim.
		shadowOf(activity).clickMenuItem(R.id.menu_htmltext);
		assertEquals("152.30", ((TextView) activity.findViewById(R.id.textView)).getText().toString().trim());
	}
}
