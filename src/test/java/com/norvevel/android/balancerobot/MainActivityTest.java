/*
 * Checks the launcher screen. The package's launch intent must resolve to MainActivity, and its
 * content is a single text asking the user to add the widget. The menu's Contents item starts
 * HelpActivity, and About opens a dialog whose title is the app name and whose message is the
 * about text from resources.
 */
package com.norvevel.android.balancerobot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher screen, its help item and the About dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsAddWidgetTextAndMenuOpensHelpAndAbout() {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, so this checks the manifest
		// as well as the activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The layout's root view sits directly under android.R.id.content, so child 0 is the
		// TextView that holds the text.
		assertEquals(context.getString(R.string.must_add_widget), ((TextView) content.getChildAt(0)).getText().toString());

		shadowOf(activity).clickMenuItem(R.id.menu_contents);
		assertEquals(new ComponentName(activity, HelpActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// getLatestAlertDialog gives the dialog that the About item just showed, since no other
		// dialog is opened in this test.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.app_about), shadowOf(about).getMessage().toString());
		assertEquals(context.getString(R.string.app_name), shadowOf(about).getTitle().toString());
	}
}
