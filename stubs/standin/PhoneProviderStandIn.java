/*
 * Stand-in for the phone's contacts provider (ContactsContract) and call log (CallLog.Calls), which
 * the Robolectric host does not have. Only what the app uses: raw contact and data inserts (through
 * applyBatch), Phone.CONTENT_URI queries, data deletes, and the call log's rows. Register one
 * instance per authority (ContactsContract.AUTHORITY and CallLog.AUTHORITY) where the host is played.
 * As on a phone, a display name is kept without surrounding spaces, and raw contacts of the same
 * name are joined into one contact (its id is the first raw contact's).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Keeps raw contacts, data rows and calls in an in-memory SQLite database, and answers phone and
 * data queries through the PHONES and DATA joins, so that contact_id comes from the contacts view.
 * Unlike the real contacts provider, raw contacts are joined into one contact only by an exact
 * match of display name.
 */
public class PhoneProviderStandIn extends ContentProvider {
	private static final String NAME = "vnd.android.cursor.item/name";
	/** Phone rows with their contact's display name, under ContactsContract's column names. */
	private static final String PHONES = "SELECT p._id, p.raw_contact_id, CAST(COALESCE(c.contact_id, p.raw_contact_id) AS INTEGER) AS contact_id,"
			+ " p.data1 AS data1, p.data2 AS data2, n.data1 AS display_name FROM data p"
			+ " LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '" + NAME + "'"
			+ " LEFT JOIN contacts c ON c.raw_contact_id = p.raw_contact_id"
			+ " WHERE p.mimetype = 'vnd.android.cursor.item/phone_v2'";
	private static final String DATA = "SELECT d._id, d.raw_contact_id, CAST(COALESCE(c.contact_id, d.raw_contact_id) AS INTEGER) AS contact_id,"
			+ " d.mimetype, d.data1, d.data2 FROM data d LEFT JOIN contacts c ON c.raw_contact_id = d.raw_contact_id";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT o.raw_contact_id, MIN(s.raw_contact_id) AS contact_id FROM data o"
				+ " JOIN data s ON s.mimetype = o.mimetype AND s.data1 = o.data1 WHERE o.mimetype = '" + NAME + "' GROUP BY o.raw_contact_id");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		String path = uri.getPath();
		return path.startsWith("/raw_contacts") ? "raw_contacts" : path.startsWith("/calls") ? "calls" : "data";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		String source = uri.getPath().startsWith("/data/phones") ? "(" + PHONES + ")" : "data".equals(table) ? "(" + DATA + ")" : table;
		String columns = projection == null ? "*" : String.join(", ", projection);
		return db.rawQuery("SELECT " + columns + " FROM " + source + (selection == null ? "" : " WHERE " + selection)
				+ (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (NAME.equals(values.getAsString("mimetype")) && values.getAsString("data1") != null) {
			values.put("data1", values.getAsString("data1").trim());
		}
		return ContentUris.withAppendedId(uri, db.insert(table(uri), "_id", values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		if ("data".equals(table)) {
			return db.delete("data", "_id IN (SELECT _id FROM (" + DATA + ")" + (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
		}
		return db.delete(table, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
