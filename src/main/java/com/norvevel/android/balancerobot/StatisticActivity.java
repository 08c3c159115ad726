package com.norvevel.android.balancerobot;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the stored balance readings of one widget, newest first.
 */
public class StatisticActivity extends ListActivity
{
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.statistic);
		
		// extract the widget id
		Intent intent = getIntent();
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// A missing extra leaves INVALID_APPWIDGET_ID, so the activity closes with nothing to
		// show.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		else updateData();
    }
	
	DatabaseHelper dbHelper;
	SQLiteDatabase db;
	private Cursor mCursor;
	
	/**
	 * Opens the database and rebinds the list; clear() calls it again to refresh the rows.
	 */
	void updateData()
	{
		dbHelper = new DatabaseHelper (this);
		db = dbHelper.getWritableDatabase();

		String tableName = "balance";
		String[] COLUMNS;
		// _ID has to be in the projection because SimpleCursorAdapter requires an _id column.
		COLUMNS = new String[] {BaseColumns._ID, "LASTDATE", "BALANCE"};
		
		// The id is an int, so the where clause only ever gets digits appended.
		String where = "WIDGETID=" + mAppWidgetId;
		String groupBy = null;
		String having = null;
		String orderBy = "LASTDATE DESC";
		mCursor = db.query (tableName, COLUMNS, where, null, groupBy, having, orderBy);
		// The activity takes over the cursor's lifecycle and closes it when it is destroyed.
		startManagingCursor(mCursor);
		
		// Now create a new list adapter bound to the cursor.
        // SimpleCursorAdapter is designed for binding to a Cursor.
        ListAdapter adapter = new SimpleCursorAdapter(this
				/*context*/, R.layout.statistic_item
				/*Layout for a row*/, mCursor
				/*The database cursor*/, new String[]{"LASTDATE", "BALANCE"}, 
				/*A list of columns to be represented*/new int[] {R.id.row_lastdate, R.id.row_balance}
				/*The view IDs that will display the cursor columns, respectively*/);

        setListAdapter(adapter);
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		if (dbHelper != null)
			dbHelper.close();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.statistic_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean b = false;
		switch (item.getItemId()) {
			// statistic_mode is consumed without any action.
			case R.id.statistic_mode:
				b = true;
				break;
			case R.id.statistic_clear:
				clear();
				b = true;
		}
		return b;
	}

	/**
	 * Clears the widget's history through its method, then reloads the list. With no widget or
	 * method, only the reload happens.
	 */
	private void clear () {
		Widget widget = WidgetProvider.getWidget(this, mAppWidgetId);
		if(widget != null) {
			Method method = widget.mMethod;
			if(method != null)
				method.clear();
		}
		updateData();
	}

}
