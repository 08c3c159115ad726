package com.norvevel.android.balancerobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher screen. The app itself lives in the widget, so this only tells the user to add it.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_contents:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case R.id.menu_about:
			about(this);
			return true;
		}
		return false;
	}

	/**
	 * The About dialog that every screen's About item shows.
	 */
	public static void about(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.app_icon);
		builder.setMessage(R.string.app_about)
		       .setCancelable(true)
		       .setPositiveButton("Ok", null);
		builder.create().show();
	}
}
