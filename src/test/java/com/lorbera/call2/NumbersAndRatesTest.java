/*
 * Exercises the My Account screens for the user's own numbers and for call rates, starting every
 * test from a stored account with the tab screen up. Number tests go through list, add, choose,
 * modify and delete, then check the result in TabWidget.callDatabase and the currentNumberId
 * preference. Rate tests cover several steps: the first load grouped under letter headers, the
 * per-country details, and later opens reading the local rates table until the refresh menu item
 * reloads. They also cover what a country shows after a failed refresh.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.model.Rate;
import com.lorbera.call2.tabs.MyAccount;
import com.lorbera.call2.views.AddNumber;
import com.lorbera.call2.views.MAMyNumbers;
import com.lorbera.call2.views.MARates;
import com.lorbera.call2.views.MARatesDetails;
import com.lorbera.call2.views.ModifyNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** My numbers, and the rates with their details, cache and refresh. */
@RunWith(RobolectricTestRunner.class)
public class NumbersAndRatesTest {
	private SharedPreferences prefs;

	@Before
	public void start() {
		Host.phone();
		Host.storedAccount();
		Host.start();
		prefs = Host.app().getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the adapter of the ListView with the given id, or null while the screen has not set
	 * one yet; the rate tests wait on that.
	 */
	private static ListAdapter list(android.app.Activity activity, int id) {
		return ((ListView) activity.findViewById(id)).getAdapter();
	}

	private MAMyNumbers myNumbers() {
		MyAccount.self.findViewById(R.id.buttonMyNumberSettings).performClick();
		return Host.next(MAMyNumbers.class);
	}

	@Test
	public void myNumbersAreListedAddedChosenEditedAndDeleted() {
		MAMyNumbers numbers = myNumbers();
		// Before any add, the list holds one row, the phone's own number, which is the only row
		// left at the end of the test.
		assertEquals(1, list(numbers, R.id.mylist).getCount());
		numbers.findViewById(R.id.buttonAddNew).performClick();
		AddNumber add = Host.next(AddNumber.class);
		// Saving with both fields empty is refused with the enter_phone message.
		add.findViewById(R.id.buttonSave).performClick();
		assertEquals(add.getString(R.string.enter_phone), Host.dialogMessage());
		Host.type(add, R.id.editTitle, "Work");
		Host.type(add, R.id.editNumber, "+447700900555");
		add.findViewById(R.id.buttonSave).performClick();

		numbers = Host.next(MAMyNumbers.class);
		ListView list = (ListView) numbers.findViewById(R.id.mylist);
		assertEquals(2, list.getAdapter().getCount());
		// The new number is row 1. Its adapter item id is the database id that choosing its radio
		// button stores in currentNumberId, and that getMyNumbersNumber reads later.
		long work = list.getAdapter().getItemId(1);
		list.getAdapter().getView(1, null, list).findViewById(R.id.radioButton1).performClick();
		assertEquals(work, prefs.getInt("currentNumberId", -1));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, work);
		ModifyNumber modify = Host.next(ModifyNumber.class);
		// A number beginning 00 is refused with enter_correct_number. The same digits with a
		// leading + are then saved under the same id.
		Host.type(modify, R.id.editNumber, "00447700900666");
		modify.findViewById(R.id.buttonSave).performClick();
		assertEquals(modify.getString(R.string.enter_correct_number), Host.dialogMessage());
		Host.type(modify, R.id.editNumber, "+447700900666");
		modify.findViewById(R.id.buttonSave).performClick();
		assertEquals("+447700900666", TabWidget.callDatabase.getMyNumbersNumber((int) work));

		Host.next(MAMyNumbers.class);
		// Reopens ModifyNumber for the edited id. Deleting it leaves only the phone's own number,
		// read from column 2 of fetchUserNumbers.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, work);
		Host.next(ModifyNumber.class).findViewById(R.id.buttonDelete).performClick();
		Cursor left = TabWidget.callDatabase.fetchUserNumbers();
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals(Host.OWN_NUMBER, left.getString(2));
	}

	@Test
	public void thePhonesOwnNumberCannotBeDeleted() {
		MAMyNumbers numbers = myNumbers();
		ListView list = (ListView) numbers.findViewById(R.id.mylist);
		// Row 0 is the phone's own number. Deleting it is refused with
		// delete_default_number_message and the table keeps its one row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ModifyNumber modify = Host.next(ModifyNumber.class);
		modify.findViewById(R.id.buttonDelete).performClick();
		assertEquals(modify.getString(R.string.delete_default_number_message), Host.dialogMessage());
		assertEquals(1, TabWidget.callDatabase.fetchUserNumbers().getCount());
	}

	@Test
	public void ratesComeFromTheServerByLetterWithOperatorDetailsThenFromTheCacheUntilRefreshed() {
		MyAccount.self.findViewById(R.id.buttonCheckRates).performClick();
		MARates rates = Host.next(MARates.class);
		Host.waitFor(() -> list(rates, R.id.checkRatesList) != null);
		ListAdapter countries = list(rates, R.id.checkRatesList);
		// The server rates give 15 list items including letter headers: item 0 is the header "A",
		// item 1 is Australia, and Germany sits at position 5.
		assertEquals(15, countries.getCount());
		assertEquals("A", countries.getItem(0));
		assertEquals("Australia", countries.getItem(1).toString());

		ListView view = (ListView) rates.findViewById(R.id.checkRatesList);
		int germany = 5;
		assertEquals("Germany", countries.getItem(germany).toString());
		// A null view is enough to open the details; both position and id are the list position.
		view.performItemClick(null, germany, germany);
		MARatesDetails details = Host.next(MARatesDetails.class);
		assertEquals(3, list(details, R.id.checkRatesDetailsList).getCount());
		// Germany has three rates, and their operators reach MARatesDetails in the "operators"
		// extra in list order.
		assertEquals(Arrays.asList("Standard", "Mobile", "Mobile"), details.getIntent().getStringArrayListExtra("operators"));

		TabWidget.callDatabase.insertRate(Arrays.asList(new Rate("Zedland", "0.50")));
		MyAccount.self.findViewById(R.id.buttonCheckRates).performClick();
		MARates cached = Host.next(MARates.class);
		Host.waitFor(() -> list(cached, R.id.checkRatesList) != null);
		// Seventeen items, two more than the server gave, shows that this second open read the
		// local table, which now holds the added Zedland row.
		assertEquals(17, list(cached, R.id.checkRatesList).getCount());

		cached.onOptionsItemSelected(new RoboMenuItem(R.id.MenuText3));
		// MenuText3 reloads from the server, which drops the local-only row and brings the count
		// back to 15.
		Host.waitFor(() -> list(cached, R.id.checkRatesList).getCount() == 15);
	}

	@Test
	public void aCountryShowsOnlyItsOwnRatesAndAfterAFailedRefreshStillOpens() {
		MyAccount.self.findViewById(R.id.buttonCheckRates).performClick();
		MARates rates = Host.next(MARates.class);
		Host.waitFor(() -> list(rates, R.id.checkRatesList) != null);
		// Niger and Nigeria share a prefix. The details for Niger must hold only its own Standard
		// rate of 0.50, not the Nigeria rows.
		TabWidget.callDatabase.insertRate(Arrays.asList(new Rate("Niger", "0.50"), new Rate("Nigeria", "0.40"), new Rate("Nigeria-Mobile", "0.45")));
		// An account_number of "1" is stored before the refresh below; that refresh fails, and the
		// test only reads off its dialog.
		prefs.edit().putString("account_number", "1").commit();
		MyAccount.self.findViewById(R.id.buttonCheckRates).performClick();
		MARates cached = Host.next(MARates.class);
		Host.waitFor(() -> list(cached, R.id.checkRatesList) != null);
		ListView view = (ListView) cached.findViewById(R.id.checkRatesList);
		int niger = 0;
		// Finds Niger by its text, because header rows shift the positions of countries.
		while (!"Niger".equals(view.getAdapter().getItem(niger).toString())) {
			niger++;
		}
		view.performItemClick(null, niger, niger);
		MARatesDetails details = Host.next(MARatesDetails.class);
		assertEquals(Arrays.asList("Standard"), details.getIntent().getStringArrayListExtra("operators"));
		assertEquals(Arrays.asList("0.50"), details.getIntent().getStringArrayListExtra("rates"));

		cached.onOptionsItemSelected(new RoboMenuItem(R.id.MenuText3));
		Host.dialogMessage();
		view.performItemClick(null, niger, niger);
		// After the failed refresh Niger still opens MARatesDetails, but with an empty operators
		// list.
		assertEquals(0, Host.next(MARatesDetails.class).getIntent().getStringArrayListExtra("operators").size());
	}
}
