/*
 * Checks the Custom method, which runs a user-written request script and matches the page against
 * a user pattern to get the balance. The test then saves the script to a file on the device
 * storage, overwrites both fields and loads it back, expecting both the script and the pattern to
 * be restored. Each test removes the saved file and its two folders afterwards.
 */
package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.place;
import static com.norvevel.android.balancerobot.TestWidgets.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: the method Custom runs the user's script and pattern; the script is saved and loaded. */
@RunWith(RobolectricTestRunner.class)
public class CustomQueryTest {
	/**
	 * The first line fetches a form page; the second posts to a URL with login and password put in
	 * through the <%LOGIN%> and <%PASSWORD%> placeholders.
	 */
	static final String SCRIPT = "form@https://uslugi.beeline.ru\n"
			+ "https://uslugi.beeline.ru/loginPage.do login=<%LOGIN%> password=<%PASSWORD%>";
	/**
	 * Two groups give rubles and kopecks; for example, "<td>87.15</td>" gives "87" and "15", shown
	 * as 87.15.
	 */
	static final String PATTERN = "<td>(-?\\d+)\\.(\\d+)</td>";
	/**
	 * A relative path, resolved against the test's working directory, where setUp creates
	 * "sdcard".
	 */
	final File saved = new File("sdcard/balancerobot/query.text");

	@Before
	public void setUp() {
		WidgetProvider.widgets.clear();
		// The device's storage, which the app reaches as "sdcard" from its working folder.
		new File("sdcard").mkdir();
	}

	@After
	public void tearDown() {
		// File.delete only removes empty folders, so the file goes first, then its folder, then
		// "sdcard".
		saved.delete();
		saved.getParentFile().delete();
		saved.getParentFile().getParentFile().delete();
	}

	static String text(ConfigureActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void scriptAndPatternGiveBalanceAndSurviveSaveAndLoad() throws Exception {
		Widget widget = place("method", "Custom", "login", "9031234567", "password", "bee-pass",
				"query", SCRIPT, "parse", PATTERN);
		// queryNormal runs the query on the calling thread, so the balance is shown when it
		// returns.
		widget.mMethod.queryNormal();
		assertEquals("87.15", shown(widget, R.id.view_balance));

		ConfigureActivity activity = TestWidgets.configure(widget);
		assertEquals(SCRIPT, text(activity, R.id.conf_query));
		// The dialog message reports the path the file was written to, relative to the working
		// folder.
		shadowOf(activity).clickMenuItem(R.id.menu_savequery);
		assertEquals("Файл сохранён в sdcard/balancerobot/query.text",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) activity.findViewById(R.id.conf_query)).setText("http://changed");
		((EditText) activity.findViewById(R.id.conf_parse)).setText("x");
		// Loading restores both fields, so the saved file holds the pattern as well as the script.
		shadowOf(activity).clickMenuItem(R.id.menu_loadquery);
		assertEquals(SCRIPT, text(activity, R.id.conf_query));
		assertEquals(PATTERN, text(activity, R.id.conf_parse));
	}
}
