/*
 * Drives the Recents tab's three pages (Call2, Handset and Frequent), which share one ListView
 * whose adapter the page buttons replace. Setup first stores a phone contact for +441111. It then
 * inserts three calls stamped 1000000, 3000000 and 2000000 before opening tab 1. Tests check
 * ordering, names taken from contacts, calling after a confirm dialog, default dates for undated
 * calls, per-number counts and the details screen.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.tabs.CallLogs;
import com.lorbera.call2.tabs.Keypad;
import com.lorbera.call2.views.CreateContact;
import com.lorbera.call2.views.DetailsContactView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The recents tab's three pages, calling from them and the call details. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
	private ListView list;
	private CallLogs recents;

	@Before
	public void start() {
		Host.phone();
		Host.phoneContact("Ann Lee", "+441111", 2);
		Host.storedAccount();
		Keypad.refNumber = "";
		// refNumber and sPage are static and outlive a test, so both are reset before start; sPage
		// makes the tab open on the Call2 page.
		CallLogs.sPage = "Call2";
		TabWidget tabs = Host.start();
		TabWidget.callDatabase.insertRecentCall("+441111", "1000000", "65", "0.1");
		TabWidget.callDatabase.insertRecentCall("+449999", "3000000", "30", "0.2");
		TabWidget.callDatabase.insertRecentCall("+441111", "2000000", "10", "0.3");
		tabs.getTabHost().setCurrentTab(1);
		recents = (CallLogs) ((ActivityGroup) tabs.getLocalActivityManager().getActivity(tabs.getString(R.string.tab_Recents)))
				.getCurrentActivity();
		list = (ListView) recents.findViewById(R.id.mylist2);
	}

	/**
	 * Builds a fresh row view from whichever adapter the current page has set.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void call2PageListsTheCallsNewestFirstAndATapCallsAfterAsking() {
		// Newest first by stamp: +449999 at 3000000, then +441111 at 2000000 shown by its contact
		// name, then +441111 at 1000000.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("+449999", text(row(0), R.id.numberRecents));
		assertEquals("Ann Lee", text(row(1), R.id.nameRecents));

		list.performItemClick(row(1), 1, list.getAdapter().getItemId(1));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(recents.getString(R.string.call_to_nr), "+441111"), shadowOf(ask).getMessage().toString());
		// Confirming shows the incoming-call message, sets a refNumber starting with CB and
		// records a fourth call.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(recents.getString(R.string.message_receive_incoming_call), Host.dialogMessage());
		assertTrue(Keypad.refNumber.startsWith("CB"));
		assertEquals(4, TabWidget.callDatabase.fetchCalls().getCount());
	}

	@Test
	public void handsetPageShowsThePhonesCallLogWithKnownNames() {
		for (String[] call : new String[][] { { "+441111", "5000" }, { "+447777", "6000" } }) {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, call[0]);
			values.put(CallLog.Calls.DATE, Long.parseLong(call[1]));
			values.put(CallLog.Calls.DURATION, 12);
			Host.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		}
		recents.findViewById(R.id.tabButtonHandset).performClick();

		// The Handset page reads the platform call log. +447777 at 6000 comes before +441111 at
		// 5000, and the number with no contact shows communicate_unknown.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("+447777", text(row(0), R.id.numberRecents));
		assertEquals(recents.getString(R.string.communicate_unknown), text(row(0), R.id.nameRecents));
		assertEquals("Ann Lee", text(row(1), R.id.nameRecents));
	}

	@Test
	public void callsWithoutADateShowTheDefaultDate() {
		TabWidget.callDatabase.insertRecentCall("+447000", null, "5", "0.1");
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, "+447777");
		Host.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

		recents.findViewById(R.id.tabButtonHandset).performClick();
		// The handset entry with no date shows the default values asserted here. On the Call2
		// page, the call inserted with a null date comes after the three dated ones, at row 3,
		// with its own default date.
		assertEquals("00:00:00", text(row(0), R.id.recents_item_date));
		assertEquals("1/1/11", text(row(0), R.id.recents_item_duration));
		recents.findViewById(R.id.tabButtonCall2).performClick();
		assertEquals("+447000", text(row(3), R.id.numberRecents));
		assertEquals("01/01/2001", text(row(3), R.id.recents_item_duration));
	}

	@Test
	public void frequentPageCountsTheCallsPerNumber() {
		recents.findViewById(R.id.tabButtonFrequent).performClick();

		ListAdapter adapter = list.getAdapter();
		// The Frequent page has one row per number: +441111, with two calls, comes before +449999,
		// with one.
		assertEquals(2, adapter.getCount());
		assertEquals("+441111", text(row(0), R.id.numberRecents));
		assertEquals("Ann Lee", text(row(0), R.id.nameRecents));
		assertEquals("+449999", text(row(1), R.id.numberRecents));
	}

	@Test
	public void detailsOfAnUnknownNumberOfferToCreateAContact() {
		row(0).findViewById(R.id.buttonRecents).performClick();
		DetailsContactView details = Host.next(DetailsContactView.class);
		// Row 0 is the 30-second call to +449999 with cost 0.2, shown as 0m 30s and $0.2. No
		// contact matches it, so AddToExistingContact is visible.
		assertEquals("0m 30s", ((TextView) details.findViewById(R.id.RecentsDuration)).getText().toString());
		assertEquals("$0.2", ((TextView) details.findViewById(R.id.RecentsCost)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.AddToExistingContact).getVisibility());

		details.findViewById(R.id.CreateNewContact).performClick();
		// CreateNewContact receives the number in its "number" extra.
		assertEquals("+449999", Host.next(CreateContact.class).getIntent().getStringExtra("number"));
	}
}
