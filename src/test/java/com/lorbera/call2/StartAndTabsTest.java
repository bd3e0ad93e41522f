/*
 * Covers the app's start, the tab screen and the routes into the keypad, which is tab index 3.
 * With a stored account, the start logs in, imports phone contacts grouped by name with type
 * labels, and makes the SIM number the current number. A failed login leads through a warning to
 * NoInternet. Keypad entry is tested from an options menu item and from tel: links, including one
 * for a user who must log in first and keeps the number through login.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.tabs.Keypad;
import com.lorbera.call2.tabs.MyAccount;
import com.lorbera.call2.views.Call2CallNumber;
import com.lorbera.call2.views.MoreSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The start, the tab screen and the ways into the keypad. */
@RunWith(RobolectricTestRunner.class)
public class StartAndTabsTest {
	private SharedPreferences prefs;

	@Before
	public void phone() {
		Host.phone();
		prefs = Host.app().getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void storedAccountLogsInImportsThePhoneContactsAndAddsTheSimNumber() {
		Host.storedAccount();
		// Two numbers under one name and one under another must import as two contacts, the first
		// split into first and last name. Type codes 2, 3 and 7 are labelled Mobile, Work and
		// Home.
		Host.phoneContact("Ann Lee", "+441111", 2);
		Host.phoneContact("Ann Lee", "+442222", 3);
		Host.phoneContact("Bob", "+443333", 7);

		Host.start();

		assertTrue(TabWidget.isLogged);
		assertEquals(View.VISIBLE, MyAccount.self.findViewById(R.id.logged_layout).getVisibility());
		Cursor contacts = TabWidget.callDatabase.fetchContacts();
		assertEquals(2, contacts.getCount());
		contacts.moveToFirst();
		assertEquals("Ann", contacts.getString(1));
		assertEquals("Lee", contacts.getString(2));
		ArrayList<String[]> numbers = TabWidget.callDatabase.getContactNumbers(contacts.getInt(0));
		assertEquals(Arrays.asList("Mobile", "+441111"), Arrays.asList(numbers.get(0)).subList(0, 2));
		assertEquals(Arrays.asList("Work", "+442222"), Arrays.asList(numbers.get(1)).subList(0, 2));
		contacts.moveToNext();
		assertEquals("Home", TabWidget.callDatabase.getContactNumbers(contacts.getInt(0)).get(0)[0]);
		// currentNumberId points at the phone's own number in the my-numbers table.
		assertEquals(Host.OWN_NUMBER, TabWidget.callDatabase.getMyNumbersNumber(prefs.getInt("currentNumberId", -1)));
	}

	@Test
	public void aFailedLoginWarnsAndLeadsToNoInternetWithTheDtmfIdentifier() {
		// Wrong stored credentials make the start's login fail. The stored dtmfidentifier then
		// shows on NoInternet as the account number.
		prefs.edit().putString("Username", "nobody@mail.example").putString("Password", "wrong1")
				.putString("dtmfidentifier", "500123").commit();
		StartingScreen starting = Robolectric.buildActivity(StartingScreen.class).setup().get();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(starting.getString(R.string.message_no_internet_connection), shadowOf(warning).getMessage().toString());

		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NoInternet noInternet = Host.next(NoInternet.class);
		assertEquals("500123", ((TextView) noInternet.findViewById(R.id.no_internet_account_number)).getText().toString());
		noInternet.findViewById(R.id.no_internet_request_callback).performClick();
		// Requesting a callback starts an ACTION_CALL intent.
		assertEquals(Intent.ACTION_CALL, Host.nextStarted().getAction());
	}

	@Test
	public void makeCallFromAnOptionsMenuOpensTheKeypadTab() {
		Host.storedAccount();
		TabWidget tabs = Host.start();
		MoreSettings settings = Robolectric.buildActivity(MoreSettings.class).setup().get();

		// The menu item sends an intent to the tab screen; the tab index reads 3 only after that
		// intent is delivered to TabWidget.
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.contextMenuText1));
		Host.deliver(TabWidget.class);

		assertEquals(3, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void aTelLinkOpensTheKeypadWithItsNumber() {
		Host.storedAccount();
		// The tel: URI is percent-encoded: %2B and %20 decode to + and a space, so the keypad
		// shows "+44 1234567".
		Robolectric.buildActivity(Call2CallNumber.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B44%201234567"))).setup();
		Host.next(StartingScreen.class);
		TabWidget tabs = Host.next(TabWidget.class);

		assertEquals(3, tabs.getTabHost().getCurrentTab());
		assertEquals("+44 1234567", Keypad.phoneNumber.getText().toString());
	}

	@Test
	public void aTelLinkForAUserNotLoggedInGoesThroughLoginToTheKeypad() {
		// The new account is not stored, so the tel: link passes through StartingScreen and
		// TabWidget and on to Login.
		String user = Host.newAccount();
		Robolectric.buildActivity(Call2CallNumber.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:020%201234"))).setup();
		Host.next(StartingScreen.class);
		TabWidget tabs = Host.next(TabWidget.class);
		Login login = Host.next(Login.class);

		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.buttonLogin).performClick();
		Host.deliver(TabWidget.class);

		assertTrue(TabWidget.isLogged);
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		// After login the keypad still holds the link's number, decoded from 020%201234.
		assertEquals("020 1234", Keypad.phoneNumber.getText().toString());

		tabs.getTabHost().setCurrentTab(0);
		// The balance loads only after switching to tab 0, so the test waits for "$5.00". The
		// affiliate code shows as AF plus the account number, after a leading space.
		Host.waitFor(() -> ((TextView) MyAccount.self.findViewById(R.id.Balance)).getText().toString().equals("$5.00"));
		assertEquals(View.VISIBLE, MyAccount.self.findViewById(R.id.logged_layout).getVisibility());
		assertEquals(" AF" + prefs.getString("account_number", ""),
				((TextView) MyAccount.self.findViewById(R.id.AffiliateCode)).getText().toString());
	}
}
