/*
 * A help contents list whose rows come from string resources. Tapping a row opens HelpViewActivity
 * with that row's topic key. The list rows and the topics array are parallel: row N of the list
 * must match topics[N]. Adding a topic means adding both a row in onCreate and a key here, in the
 * same position.
 */
package com.norvevel.android.balancerobot;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Help contents: one row per topic, each opening HelpViewActivity with its "topic".
 */
public class HelpActivity extends ListActivity {
	/**
	 * Topic keys sent as the "topic" extra. They are indexed by list position, so their order must
	 * follow the rows added in onCreate.
	 */
	final String[] topics = { "widgets" };
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// Each row is a map keyed by "label" and "descr". SimpleAdapter binds those two keys to
		// the two text views of simple_list_item_2.
		HashMap<String, String> line = new HashMap<String, String>();
		line.put("label", getString(R.string.help_widgets));
		line.put("descr", getString(R.string.help_widgets_descr));
		list.add(line);
		setListAdapter(new SimpleAdapter(this, list,
				android.R.layout.simple_list_item_2,
				new String[] {"label", "descr"},
				new int[] {android.R.id.text1, android.R.id.text2}));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, HelpViewActivity.class);
		// The position indexes topics directly. A row without a matching key here would throw
		// ArrayIndexOutOfBoundsException.
		intent.putExtra("topic", topics[position]);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			// Reuses the shared About dialog so the help screen shows the same text as the
			// launcher.
			MainActivity.about(this);
			return true;
		}
		return false;
	}
}
