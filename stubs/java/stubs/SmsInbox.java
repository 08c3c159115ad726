/*
 * Stand-in for the phone's SMS inbox, the provider behind content://sms/inbox. It is not the
 * phone's: it holds only the messages that its caller gives it, with the columns that
 * Method.parseAllIncomingSms and IncomingSmsListActivity read, in the order that they ask for.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SmsInbox extends ContentProvider {
	/** _id, thread_id, address, person, date, body */
	final List<Object[]> messages = new ArrayList<Object[]>();

	/** A message that arrived from address at date (milliseconds). */
	public void add(String address, String body, long date) {
		messages.add(new Object[] { messages.size() + 1, 1, address, null, date, body });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> columns = List.of("_id", "thread_id", "address", "person", "date", "body");
		List<Object[]> rows = new ArrayList<Object[]>(messages);
		rows.sort((a, b) -> Long.compare((Long) a[4], (Long) b[4]));
		if (sortOrder != null && sortOrder.endsWith("DESC")) {
			java.util.Collections.reverse(rows);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] message : rows) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = message[columns.indexOf(projection[i])];
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
