/*
 * Checks MyDatabase directly, with no screens: how recent calls are ordered and limited, that
 * rates can be cleared and reinserted, and that a cursor fetched before close stays readable while
 * clearDatabase drops contacts.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.lorbera.call2.core.MyDatabase;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.model.Rate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules of the app's database that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private MyDatabase db;

	@Before
	public void open() {
		// Every test gets a newly constructed database that is opened before any query runs.
		db = new MyDatabase(Host.app());
		db.open();
	}

	@Test
	public void recentCallsComeNewestFirstUpToTheLimit() {
		db.insertRecentCall("+441", "2000", "1", "0");
		db.insertRecentCall("+442", "9000", "1", "0");
		db.insertRecentCall("+443", "10000", "1", "0");
		// The limit is passed as a string, so "2" keeps only the two calls with the largest
		// stamps, 10000 and then 9000, and drops the one stamped 2000.
		Cursor calls = db.fetchCalls("2");
		assertEquals(2, calls.getCount());
		calls.moveToFirst();
		assertEquals("+443", calls.getString(calls.getColumnIndex("number")));
		calls.moveToNext();
		assertEquals("+442", calls.getString(calls.getColumnIndex("number")));
	}

	@Test
	public void ratesAreReplacedWhole() {
		db.insertRate(Arrays.asList(new Rate("France", "0.03"), new Rate("France-Mobile", "0.10")));
		// The delete between the two inserts is why the list then holds one Spain row rather than
		// three rows.
		db.deleteAllRates();
		db.insertRate(Arrays.asList(new Rate("Spain", "0.03")));
		assertEquals(1, db.fetchRates().size());
		assertEquals("Spain", db.fetchRates().get(0).getM_Destination());
	}

	@Test
	public void closeKeepsTheCursorsAScreenHoldsAndClearEmptiesTheContacts() {
		long ann = db.insertContact("Ann", "", "+4466", "Mobile");
		Cursor contacts = db.fetchContacts();
		db.close();
		assertEquals(1, contacts.getCount());
		db.clearDatabase();
		// After clearDatabase the contact's id gives a null cursor, and its number finds 0.
		assertNull(db.contactCursor((int) ann));
		assertEquals(0, db.findContactNumber("+4466"));
	}
}
