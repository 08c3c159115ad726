/*
 * Walks the help screens. Tapping the first topic starts HelpViewActivity with the topic key
 * "widgets", and that screen shows the topic's title and text. Its Contents item starts
 * HelpActivity again, for a result. Each step checks only the intents that were started, and
 * builds the next screen from them by hand.
 */
package com.norvevel.android.balancerobot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: a help topic opens its text, and Contents goes back to the list. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void topicOpensItsTextAndContentsReturnsToList() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Row 0 is the only topic, and its key is "widgets".
		shadowOf(help.getListView()).performItemClick(0);
		Intent topic = shadowOf(help).getNextStartedActivity();
		assertEquals(HelpViewActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("widgets", topic.getStringExtra("topic"));

		// The intent captured above is replayed, so the viewer gets the same "topic" extra.
		HelpViewActivity view = Robolectric.buildActivity(HelpViewActivity.class, topic).setup().get();
		assertEquals(view.getString(R.string.help_widgets), view.getTitle().toString());
		assertEquals(view.getString(R.string.help_widgets_info),
				((TextView) view.findViewById(R.id.help_text)).getText().toString());

		shadowOf(view).clickMenuItem(R.id.menu_contents);
		// Contents is started for a result, so it is read from the for-result queue, not from
		// getNextStartedActivity.
		ShadowActivity.IntentForResult contents = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(HelpActivity.class.getName(), contents.intent.getComponent().getClassName());
	}
}
