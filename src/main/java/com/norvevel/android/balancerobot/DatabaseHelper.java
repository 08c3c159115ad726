/*
 * Keeps balance readings per widget in one SQLite table, each row holding a widget id, two text
 * timestamps and the balance. Each public method opens the database, runs one statement and closes
 * it again, so callers hold no open handle between calls. The schema is version 3, and any upgrade
 * drops and recreates the table, losing stored rows.
 */
package com.norvevel.android.balancerobot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "db";
	
	public static final String TABLE = "balance";
	public static final String ID = "_id";
	public static final String WIDGETID = "WIDGETID";
	public static final String FIRSTDATE = "FIRSTDATE";
	public static final String LASTDATE = "LASTDATE";
	public static final String BALANCE = "BALANCE";
	
	public DatabaseHelper(Context context) {
		// Version 3; when this number changes, onUpgrade runs and wipes the table.
		super(context, DATABASE_NAME, null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ WIDGETID + " INTEGER,"
				+ FIRSTDATE + " TEXT,"
				+ LASTDATE + " TEXT,"
				+ BALANCE + " REAL)";
        db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("Constants", "Upgrading database, which will destroy all old"+ "data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
	}
	
	public void insert(int widgetid, Date date, BigDecimal balance) {
		ContentValues newValues = new ContentValues(4);
		// With this fixed-width pattern, comparing the date strings as text gives the same order
		// as comparing the times.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		newValues.put(WIDGETID, widgetid);
		newValues.put(FIRSTDATE, sdf.format(date));
		// A new row starts with both dates set to the reading's time.
		newValues.put(LASTDATE, sdf.format(date));
		// toPlainString avoids exponent notation, so 1E+3 is stored as 1000.
		newValues.put(BALANCE, balance.toPlainString());
		SQLiteDatabase db = this.getWritableDatabase(); // Open the database for writing
		db.insert(TABLE, WIDGETID, newValues);
		db.close();
	}
	
	public void clearData(int widgetid)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("DELETE FROM " + TABLE + " WHERE WIDGETID=" + widgetid);
		db.close();
	}
	
	public int countData(int widgetid)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE WIDGETID=" + widgetid, null);
		try {
			cursor.moveToFirst();
			// COUNT(*) returns one row, so the 0 branch only covers an empty cursor.
			if (cursor.isAfterLast()) return 0;
			else return cursor.getInt(0);
		}
		finally {
			// Both close even when reading the count throws.
			cursor.close();
			db.close();
		}
	}
}
