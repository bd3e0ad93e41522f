/*
 * Keeps one SQLite connection, opened lazily through the helper and shared by every screen, over
 * six tables: contacts, their numbers (numbers.contact_id points at contacts._id, with 0 for a
 * number of no contact), favourites stored as bare numbers, the user's own numbers, recent
 * call-backs and cached rates. Query methods that return a Cursor leave closing it to the caller,
 * while single values are read and closed here. Contacts are refreshed by clearDatabase followed
 * by importContact, and rates by deleteAllRates followed by insertRate. The bulk writes each run
 * in one transaction.
 */
package com.lorbera.call2.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorbera.call2.StartingScreen;
import com.lorbera.call2.model.Rate;
import com.lorbera.call2.model.TableCallRecord;
import com.lorbera.call2.tabs.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: contacts with their numbers, favourites, the user's own numbers,
 * recent Call2 calls and cached rates. Dates are ms since 1970 and durations whole seconds,
 * both kept as text.
 */
public class MyDatabase {
	private static final String DATABASE_NAME = "call2.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Shared by the contact queries so every contact cursor has the same columns in the same
	 * order, _id first, and the same sort.
	 */
	private static final String CONTACT_COLUMNS = "_id, firstname, lastname";
	private static final String CONTACT_ORDER = "firstname, lastname";

	private final DatabaseHelper helper;
	/**
	 * Read only through db(), which opens it on first use and again whenever it is found closed.
	 */
	private SQLiteDatabase db;

	/**
	 * Creates all six tables the first time the file is made; onUpgrade does nothing, so an
	 * existing file keeps the tables it was created with.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every value other than the ids is TEXT, so dates, durations and costs compare as
			// strings unless a query casts them, as fetchCalls does for date.
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, firstname TEXT, lastname TEXT)");
			db.execSQL("CREATE TABLE numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, title TEXT, number TEXT)");
			db.execSQL("CREATE TABLE favourites (_id INTEGER PRIMARY KEY AUTOINCREMENT, fav_number TEXT)");
			db.execSQL("CREATE TABLE mynumbers (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, number TEXT)");
			db.execSQL("CREATE TABLE recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date TEXT, duration TEXT, cost TEXT)");
			db.execSQL("CREATE TABLE rates (_id INTEGER PRIMARY KEY AUTOINCREMENT, destination TEXT, rate TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public MyDatabase(Context context) {
		helper = new DatabaseHelper(context);
	}

	private SQLiteDatabase db() {
		if (db == null || !db.isOpen()) {
			// getWritableDatabase creates the file and runs onCreate on the first call; after that
			// the same connection is returned from the field.
			db = helper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Returns this so construction and opening can be chained; calling it is optional because
	 * every method opens on demand.
	 */
	public MyDatabase open() {
		db();
		return this;
	}

	/**
	 * Screens open and close in unbalanced pairs and still hold cursors on the one shared
	 * connection, so it stays open for the life of the process.
	 */
	public void close() {
	}

	/** Empties the contacts and their numbers before they are imported again from the phone. */
	public void clearDatabase() {
		// All numbers go, including those with contact_id 0; favourites, own numbers, recents and
		// rates are left as they are.
		db().delete("numbers", null, null);
		db().delete("contacts", null, null);
	}

	/**
	 * Writes the whole list in one transaction: if any insert throws, endTransaction runs without
	 * setTransactionSuccessful and nothing is kept.
	 */
	public void importContact(ArrayList<StartingScreen.importContactsData> list) {
		db().beginTransaction();
		try {
			for (StartingScreen.importContactsData contact : list) {
				// The new row id is written back into the import record before its numbers are
				// stored under it.
				contact.idContact = insertContactRow(contact.firstName, contact.lastName);
				for (int i = 0; i < contact.updatedNumber.size(); i++) {
					// callType and updatedNumber are paired by index, so callType needs at least
					// as many entries as updatedNumber; each type becomes that number's title.
					insertNumberToContact(contact.callType.get(i), contact.updatedNumber.get(i), (int) contact.idContact);
				}
			}
			db().setTransactionSuccessful();
		} finally {
			db().endTransaction();
		}
	}

	// contacts

	public Cursor fetchContacts() {
		return db().query("contacts", new String[] { "_id", "firstname", "lastname" }, null, null, null, null, CONTACT_ORDER);
	}

	/** Contacts whose full name or last name starts with the text. */
	public Cursor searchContacts(CharSequence text) {
		// Bound as the LIKE argument for both tests; for example, "jo" matches "John Smith" by
		// full name and "Ann Jones" by last name.
		String prefix = text + "%";
		return db().rawQuery("SELECT " + CONTACT_COLUMNS + " FROM contacts WHERE (firstname || ' ' || lastname) LIKE ? OR lastname LIKE ? ORDER BY " + CONTACT_ORDER,
				new String[] { prefix, prefix });
	}

	/** contact_id of every contact that has a number containing the digits. */
	public Cursor searchNumbers(CharSequence digits) {
		// contact_id > 0 leaves out numbers that belong to no contact; the digits can sit
		// anywhere, so "123" matches "+44 1234".
		return db().rawQuery("SELECT DISTINCT contact_id FROM numbers WHERE contact_id > 0 AND number LIKE ?",
				new String[] { "%" + digits + "%" });
	}

	public Cursor getContactFromList(ArrayList<String> ids) {
		// One placeholder per id, so three ids give "?,?,?", and the ids are bound as arguments
		// rather than written into the SQL.
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		return db().rawQuery("SELECT " + CONTACT_COLUMNS + " FROM contacts WHERE _id IN (" + marks + ") ORDER BY " + CONTACT_ORDER,
				ids.toArray(new String[0]));
	}

	/** "first last" (trimmed), as the contact is named on the phone; null when there is none. */
	public String getContactName(int contactId) {
		Cursor c = contactCursor(contactId);
		if (c == null) {
			return null;
		}
		// contactCursor returns only cursors that have a row, so moveToNext lands on it; trim
		// removes the joining space when one name is empty, so "" and "Smith" give "Smith".
		c.moveToNext();
		String name = (c.getString(0) + " " + c.getString(1)).trim();
		c.close();
		return name;
	}

	/** firstname and lastname of the contact, not yet positioned; null when there is none. */
	public Cursor contactCursor(int contactId) {
		Cursor c = db().rawQuery("SELECT firstname, lastname FROM contacts WHERE _id = ?", new String[] { Integer.toString(contactId) });
		// Checking the count here lets callers test for null instead of for an empty cursor; on
		// success the caller must close the cursor.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		return c;
	}

	/** Id of the contact holding the number, 0 when no contact holds it. */
	public int findContactNumber(String number) {
		// With LIMIT 1, when several contacts hold the same number, whichever row SQLite returns
		// first decides; 0 can mean "none" because AUTOINCREMENT ids start at 1.
		Cursor c = db().rawQuery("SELECT contact_id FROM numbers WHERE contact_id > 0 AND number = ? LIMIT 1", new String[] { number });
		int id = c.moveToNext() ? c.getInt(0) : 0;
		c.close();
		return id;
	}

	public String getNameByNumber(String number) {
		int contactId = findContactNumber(number);
		// Null both when no contact holds the number and when the id has no contact row.
		return contactId == 0 ? null : getContactName(contactId);
	}

	public long insertContact(String firstName, String lastName, String number, String title) {
		// The contact and its first number are two separate inserts outside any transaction.
		long contactId = insertContactRow(firstName, lastName);
		insertNumberToContact(title, number, (int) contactId);
		return contactId;
	}

	private long insertContactRow(String firstName, String lastName) {
		ContentValues values = new ContentValues();
		values.put("firstname", firstName);
		values.put("lastname", lastName);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return db().insert("contacts", null, values);
	}

	public void deleteContact(int contactId) {
		String[] id = { Integer.toString(contactId) };
		// The numbers are removed together with the contact, so no number is left pointing at a
		// removed id.
		db().delete("numbers", "contact_id = ?", id);
		db().delete("contacts", "_id = ?", id);
	}

	/** The contact's numbers as {title, number, id}. */
	public ArrayList<String[]> getContactNumbers(int contactId) {
		ArrayList<String[]> numbers = new ArrayList<String[]>();
		// ORDER BY _id keeps the numbers in the order they were added; the id comes back as text.
		Cursor c = db().rawQuery("SELECT title, number, _id FROM numbers WHERE contact_id = ? ORDER BY _id", new String[] { Integer.toString(contactId) });
		while (c.moveToNext()) {
			numbers.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		}
		c.close();
		return numbers;
	}

	/** Adds a number to the contact (0: a number of no contact); returns the number's id. */
	public long insertNumberToContact(String title, String number, int contactId) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("title", title);
		values.put("number", number);
		return db().insert("numbers", null, values);
	}

	/** The owning contact's id when this is its last number, else -1. */
	public int checkIsLastNumber(String numberId) {
		// The subquery counts every number that shares the row's contact. For example, contact 7
		// with one number gives (7, 1) and returns 7, two numbers return -1, and an unknown
		// numberId gives no row and returns -1.
		Cursor c = db().rawQuery("SELECT contact_id, (SELECT COUNT(*) FROM numbers n WHERE n.contact_id = numbers.contact_id) FROM numbers WHERE _id = ?",
				new String[] { numberId });
		int contactId = c.moveToNext() && c.getInt(1) == 1 ? c.getInt(0) : -1;
		c.close();
		return contactId;
	}

	public void deleteContactNumber(int numberId) {
		// Removes only the number row; the owning contact stays even when this was its last
		// number.
		db().delete("numbers", "_id = ?", new String[] { Integer.toString(numberId) });
	}

	// favourites

	/** All favourites, or those whose number contains the digits given. */
	public Cursor fetchFavourites(String number) {
		// A null filter returns every favourite.
		if (number == null) {
			return db().rawQuery("SELECT _id, fav_number FROM favourites", null);
		}
		return db().rawQuery("SELECT _id, fav_number FROM favourites WHERE fav_number LIKE ?", new String[] { "%" + number + "%" });
	}

	public boolean isFavourite(String number) {
		Cursor c = db().rawQuery("SELECT _id FROM favourites WHERE fav_number = ?", new String[] { number });
		boolean favourite = c.getCount() > 0;
		c.close();
		return favourite;
	}

	public void addToFavourites(String number) {
		// The check keeps each exact text once; "+441" and "0441" still count as different
		// favourites.
		if (!isFavourite(number)) {
			ContentValues values = new ContentValues();
			values.put("fav_number", number);
			db().insert("favourites", null, values);
		}
	}

	public void removeFromFavourites(String number) {
		db().delete("favourites", "fav_number = ?", new String[] { number });
	}

	/**
	 * The contact holding the number, for the favourites list; null when no contact holds it or,
	 * with a name filter, when the contact's name does not start with it.
	 */
	public Contacts.dataFavouriteSort getContactByNumber(String number, String name) {
		// A null name gives "%", which matches any name, so only the number decides.
		String prefix = (name == null ? "" : name) + "%";
		// The inner join skips numbers of no contact, so favourites without a contact come back as
		// null.
		Cursor c = db().rawQuery("SELECT c.firstname, c.lastname, n.title FROM numbers n JOIN contacts c ON c._id = n.contact_id"
				+ " WHERE n.number = ? AND ((c.firstname || ' ' || c.lastname) LIKE ? OR c.lastname LIKE ?) LIMIT 1",
				new String[] { number, prefix, prefix });
		Contacts.dataFavouriteSort favourite = null;
		if (c.moveToNext()) {
			// dataFavouriteSort is an inner class of Contacts, so Contacts.myself must already be
			// set when this runs.
			favourite = Contacts.myself.new dataFavouriteSort();
			// Unlike getContactName, the joined name is not trimmed.
			favourite.name = c.getString(0) + " " + c.getString(1);
			favourite.number = number;
			favourite.title = c.getString(2);
		}
		c.close();
		return favourite;
	}

	// own numbers

	public Cursor fetchUserNumbers() {
		return db().rawQuery("SELECT _id, title, number FROM mynumbers ORDER BY _id", null);
	}

	public long insertMyNumberToContact(String title, String number) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("number", number);
		return db().insert("mynumbers", null, values);
	}

	/** The own number with that id, or null. */
	public String getMyNumbersNumber(int id) {
		return myNumberColumn("number", id);
	}

	public String getNumberTitle(int id) {
		return myNumberColumn("title", id);
	}

	private String myNumberColumn(String column, int id) {
		// The column name cannot be a bound parameter, so it is placed in the SQL; only the two
		// callers above pass it, as "number" or "title".
		Cursor c = db().rawQuery("SELECT " + column + " FROM mynumbers WHERE _id = ?", new String[] { Integer.toString(id) });
		String value = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return value;
	}

	public void modifyUserNumber(String oldNumber, String title, String number) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("number", number);
		// Matches by the old number text, so every own number with that text gets the new title
		// and number.
		db().update("mynumbers", values, "number = ?", new String[] { oldNumber });
	}

	public void deleteUserNumber(String number) {
		db().delete("mynumbers", "number = ?", new String[] { number });
	}

	// recent calls

	public Cursor fetchCalls() {
		// A null limit leaves the query without a LIMIT clause.
		return fetchCalls(null);
	}

	/** Recent calls, newest first, at most limit rows when a limit is given. */
	public Cursor fetchCalls(String limit) {
		// date holds milliseconds as text, and the CAST makes the sort numeric: as text "999"
		// would sort above "1000". _id DESC puts the later insert first when two dates are equal.
		return db().query("recents", new String[] { "_id", "number", "date", "duration", "cost" }, null, null, null, null,
				"CAST(date AS INTEGER) DESC, _id DESC", limit);
	}

	/**
	 * All four values are stored as text exactly as given.
	 */
	public long insertRecentCall(String number, String date, String duration, String cost) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("date", date);
		values.put("duration", duration);
		values.put("cost", cost);
		return db().insert("recents", null, values);
	}

	/** The recent call with that id, already on its row. */
	public Cursor getRecentCallDataCursor(int id) {
		// The caller must close the cursor.
		Cursor c = db().rawQuery("SELECT _id, number, date, duration, cost FROM recents WHERE _id = ?", new String[] { Integer.toString(id) });
		c.moveToFirst();
		return c;
	}

	/**
	 * id is the recents row _id as text; this fills in the duration and cost once they are known.
	 */
	public void updateRefNumber(String id, String duration, String cost) {
		ContentValues values = new ContentValues();
		values.put("duration", duration);
		values.put("cost", cost);
		db().update("recents", values, "_id = ?", new String[] { id });
	}

	/** Takes the costs again from the server's records, matched by B number and duration. */
	public void updateRecentSettings(ArrayList<TableCallRecord> records) {
		if (records == null) {
			return;
		}
		// Each record updates every recent row with the same number and duration text, so two
		// equal calls both take the cost of the last matching record, written as Double.toString
		// gives it, e.g. "0.25".
		for (TableCallRecord record : records) {
			ContentValues values = new ContentValues();
			values.put("cost", Double.toString(record.getM_CallCost()));
			db().update("recents", values, "number = ? AND duration = ?", new String[] { record.getM_BNumber(), record.getM_Duration() });
		}
	}

	// rates

	public void deleteAllRates() {
		// This and insertRate are separate calls, not one transaction.
		db().delete("rates", null, null);
	}

	public void insertRate(List<Rate> rates) {
		// The whole list is written in one transaction: one commit, and nothing kept if an insert
		// throws.
		db().beginTransaction();
		try {
			for (Rate rate : rates) {
				ContentValues values = new ContentValues();
				values.put("destination", rate.getM_Destination());
				values.put("rate", rate.getM_Rate());
				db().insert("rates", null, values);
			}
			db().setTransactionSuccessful();
		} finally {
			db().endTransaction();
		}
	}

	public List<Rate> fetchRates() {
		List<Rate> rates = new ArrayList<Rate>();
		// ORDER BY _id returns the rates in the order they were saved.
		Cursor c = db().rawQuery("SELECT destination, rate FROM rates ORDER BY _id", null);
		while (c.moveToNext()) {
			rates.add(new Rate(c.getString(0), c.getString(1)));
		}
		c.close();
		return rates;
	}
}
