/*
 * Tests the keypad call flow from the key presses to the server's call records and the
 * recent-calls table. keypad() starts the app and switches to tab 3; press() clicks keys on the
 * keypad activity, found by its tab name; dial() sets the number field directly and presses call.
 * Results are read from Keypad's static fields (refNumber, lastRecentId, phoneNumber),
 * TabWidget.callDatabase, the preferences and DataRequest. Because Keypad.refNumber is static,
 * setup empties it before every test.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.model.TableCallRecord;
import com.lorbera.call2.tabs.Keypad;
import com.lorbera.call2.tabs.MyAccount;
import com.lorbera.call2.views.AddNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

/** Calls from the keypad, the checks before them and what follows a call. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	private SharedPreferences prefs;
	private TelephonyManager telephony;

	@Before
	public void phone() {
		Host.phone();
		prefs = Host.app().getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE);
		telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Static fields outlive a test, so a reference left by an earlier call would spoil the
		// checks on refNumber.
		Keypad.refNumber = "";
	}

	private TabWidget keypad() {
		TabWidget tabs = Host.start();
		tabs.getTabHost().setCurrentTab(3);
		return tabs;
	}

	private void press(int... keys) {
		// The keypad activity is looked up under the tab_Keypad string, the id the tab host
		// registered it under.
		Activity pad = TabWidget.myself.getLocalActivityManager().getActivity(Host.app().getString(R.string.tab_Keypad));
		for (int key : keys) {
			pad.findViewById(key).performClick();
		}
	}

	private void dial(String number) {
		// Setting the text skips the key presses, so only the call button's handling is exercised.
		Keypad.phoneNumber.setText(number);
		press(R.id.buttonKeypadCall);
	}

	@Test
	public void aCallFromTheKeypadIsRequestedAndKeptInRecents() {
		Host.storedAccount();
		keypad();
		// The delete key removes the 3 typed just before it, so the recent row ends up holding
		// "+49301".
		press(R.id.buttonKeypad11, R.id.buttonKeypad4, R.id.buttonKeypad9, R.id.buttonKeypad3, R.id.buttonKeypadDelete,
				R.id.buttonKeypad3, R.id.buttonKeypad0, R.id.buttonKeypad1, R.id.buttonKeypadCall);

		assertEquals(Host.app().getString(R.string.message_receive_incoming_call), Host.dialogMessage());
		assertTrue(Keypad.refNumber.startsWith("CB"));
		Cursor recent = TabWidget.callDatabase.getRecentCallDataCursor(Keypad.lastRecentId);
		assertEquals("+49301", recent.getString(recent.getColumnIndex("number")));
		// Empty dates are sent; the newest record carries the call reference and has the phone's
		// own number as its A number.
		ArrayList<TableCallRecord> records = new DataRequest().getCallRecords(prefs.getString("account_number", ""), "", "", 5);
		assertEquals(Keypad.refNumber, records.get(0).getM_CallReference());
		assertEquals(Host.OWN_NUMBER, records.get(0).getM_ANumber());
	}

	@Test
	public void whenThePhoneGoesIdleTheRecentRowGetsItsDurationCostAndTheBalance() {
		Host.storedAccount();
		keypad();
		dial("+441234567");
		// Reads the callback dialog before the call ends.
		Host.dialogMessage();
		int recentId = Keypad.lastRecentId;

		// The idle state triggers the app's call-state listener; refNumber being emptied marks
		// that the follow-up work is done.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.waitFor(() -> Keypad.refNumber.isEmpty());

		TableCallRecord record = new DataRequest().getCallRecords(prefs.getString("account_number", ""), "", "", 1).get(0);
		Cursor recent = TabWidget.callDatabase.getRecentCallDataCursor(recentId);
		assertEquals(record.getM_Duration(), recent.getString(recent.getColumnIndex("duration")));
		assertEquals(Double.toString(record.getM_CallCost()), recent.getString(recent.getColumnIndex("cost")));
		// The starting 5.0 minus the cost of the call; the tolerance covers the float stored in
		// the preferences.
		assertEquals(5.0 - record.getM_CallCost(), prefs.getFloat("Balance", 0), 0.001);
	}

	@Test
	public void aRecreatedStartingScreenLeavesOneCallStateListener() {
		// After recreate only one call-state registration remains; the field is read by reflection
		// from the telephony shadow.
		Robolectric.buildActivity(StartingScreen.class).setup().recreate();
		Map<?, ?> listeners = ReflectionHelpers.getField(shadowOf(telephony), "phoneStateRegistrations");
		assertEquals(1, listeners.size());
		// Waits until the screen has started its next activity.
		Host.waitFor(() -> Host.nextStarted() != null);
	}

	@Test
	public void theServersRefusalIsShown() {
		Host.storedAccount();
		keypad();
		dial("+999123");
		assertEquals("No rate for that destination", Host.dialogMessage());
		// A refused call keeps refNumber empty.
		assertEquals("", Keypad.refNumber);
	}

	@Test
	public void withNoOwnNumberTheCallAsksForOneAndComesBackToTheKeypad() {
		// With no line number on the phone, the call first opens AddNumber; after saving, the
		// keypad tab comes back with the dialled number still in place, and currentNumberId points
		// at the saved number.
		shadowOf(telephony).setLine1Number(null);
		Host.storedAccount();
		TabWidget tabs = keypad();
		dial("+33123456");

		AddNumber add = Host.next(AddNumber.class);
		Host.type(add, R.id.editTitle, "Mobile");
		Host.type(add, R.id.editNumber, "+447700900999");
		add.findViewById(R.id.buttonSave).performClick();

		assertEquals(3, tabs.getTabHost().getCurrentTab());
		assertEquals("+33123456", Keypad.phoneNumber.getText().toString());
		assertEquals("+447700900999", TabWidget.callDatabase.getMyNumbersNumber(prefs.getInt("currentNumberId", -1)));
	}

	@Test
	public void anEmptyNumberIsRefusedAndAUserNotLoggedInLogsInAndComesBack() {
		String user = Host.newAccount();
		TabWidget tabs = keypad();
		// An empty number is refused before the login check; a user who is not logged in is sent
		// to tab 0 and, after logging in, back to tab 3.
		dial("");
		assertEquals(Host.app().getString(R.string.add_number_empty), Host.dialogMessage());

		dial("+441234567");
		assertEquals(Host.app().getString(R.string.need_login), Host.dialogMessage());
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		Host.type(MyAccount.self, R.id.username, user);
		Host.type(MyAccount.self, R.id.password, "secret1");
		MyAccount.self.findViewById(R.id.buttonLogin).performClick();
		Host.waitFor(() -> tabs.getTabHost().getCurrentTab() == 3);
		assertTrue(TabWidget.isLogged);
	}

	@Test
	public void lowCreditWarnsBeforeTheCallAndOffersATopUp() {
		Host.storedAccount();
		keypad();
		// The warning level of 5 is above the balance of 1.5, so the call stops at the warning.
		prefs.edit().putInt("credit_warning", 5).putFloat("Balance", 1.5f).commit();
		dial("+441234567");

		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(Host.app().getString(R.string.message_your_balance), "$", 1.5f),
				shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work posted by the button click before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.nextStarted().getDataString().endsWith("acc=" + prefs.getString("account_number", "")));
		// Taking the top-up offer places no call.
		assertEquals("", Keypad.refNumber);
	}
}
