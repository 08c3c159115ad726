/*
 * Lists the phone's SMS inbox, newest first, for a widget chosen by the launching intent's id.
 * Picking a message passes its sender and text, along with that widget id, to SmsSetupActivity.
 * The cursor is kept in a field so the click handler can read the picked row. The activity manages
 * it, tying its life to the screen's.
 */
package com.norvevel.android.balancerobot;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The phone's inbox, newest first. A message opens SmsSetupActivity to build a pattern from it.
 */
public class IncomingSmsListActivity extends ListActivity {
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Cursor mCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a widget id there is nothing to configure, so the screen closes without querying
		// the inbox.
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		} else {
			setContentView(R.layout.smslist);
			setTitle(getString(R.string.incomingsmslist));
			// "_id" is selected because SimpleCursorAdapter requires that column, even though it
			// is not displayed.
			mCursor = getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "_id", "address", "body" }, null, null, "date DESC");
			// Managed by the activity, the cursor is deactivated and requeried with the screen's
			// lifecycle, so it is not closed here.
			startManagingCursor(mCursor);
			setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
					new String[] { "address", "body" },
					new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions follow the cursor's "date DESC" order, so moving to the clicked position
		// reads that message's columns.
		mCursor.moveToPosition(position);
		Intent intent = new Intent(this, SmsSetupActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		intent.putExtra("address", mCursor.getString(mCursor.getColumnIndex("address")));
		intent.putExtra("body", mCursor.getString(mCursor.getColumnIndex("body")));
		startActivity(intent);
	}
}
