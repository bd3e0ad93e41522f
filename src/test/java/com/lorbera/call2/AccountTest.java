/*
 * Robolectric tests that drive the login screen, account creation, the account panel and the
 * my-details screen through the Host helper. Host.phone prepares each test, Host.newAccount or
 * Host.storedAccount sets up an account, and loggedOff starts the app and hands back
 * MyAccount.self. The tests type into fields and click buttons, and wait with Host.waitFor where
 * the work runs in the background. They then check Host.dialogMessage, started intents, the shared
 * preferences and fresh DataRequest calls, which show what the server now holds.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.tabs.MyAccount;
import com.lorbera.call2.views.CreateAccount;
import com.lorbera.call2.views.MAMyDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Logging in, creating an account, the account panel and my details. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Opened under the same name MAMyDetails uses, so the tests read exactly what the activities
	 * wrote.
	 */
	private SharedPreferences prefs;

	@Before
	public void phone() {
		Host.phone();
		prefs = Host.app().getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the static MyAccount.self that Host.start leaves behind; the method name alone says
	 * nothing about the login state.
	 */
	private MyAccount loggedOff() {
		Host.start();
		return MyAccount.self;
	}

	/**
	 * Finds the country's index in R.array.countries by name; indexOf gives -1 for a name not in
	 * the array. The spinner's listener, when one is set, is called by hand so that code reacting
	 * to the choice has run before the next click.
	 */
	private static void select(android.app.Activity activity, int spinner, String country) {
		Spinner countries = (Spinner) activity.findViewById(spinner);
		int position = Arrays.asList(activity.getResources().getStringArray(R.array.countries)).indexOf(country);
		countries.setSelection(position);
		if (countries.getOnItemSelectedListener() != null) {
			countries.getOnItemSelectedListener().onItemSelected(countries, null, position, position);
		}
	}

	private void logIn(MyAccount account, String user, String password) {
		Host.type(account, R.id.username, user);
		Host.type(account, R.id.password, password);
		account.findViewById(R.id.buttonLogin).performClick();
	}

	@Test
	public void loginShowsTheBalanceAndAffiliateCode() {
		String user = Host.newAccount();
		MyAccount account = loggedOff();
		logIn(account, user, "secret1");
		// The login flag is set first and the balance text is filled later, so the test waits for
		// each in turn; "$5.00" is the starting balance of 5.0.
		Host.waitFor(() -> TabWidget.isLogged);
		Host.waitFor(() -> ((TextView) account.findViewById(R.id.Balance)).getText().toString().equals("$5.00"));

		assertEquals(View.VISIBLE, account.findViewById(R.id.logged_layout).getVisibility());
		String accountNumber = prefs.getString("account_number", null);
		// The affiliate code is shown with a leading space and the "AF" prefix before the account
		// number.
		assertEquals(" AF" + accountNumber, ((TextView) account.findViewById(R.id.AffiliateCode)).getText().toString());
	}

	@Test
	public void wrongOrEmptyLoginShowsAnError() {
		String user = Host.newAccount();
		MyAccount account = loggedOff();
		logIn(account, user, "wrong-password");
		// A wrong password yields the server's refusal; empty fields yield a different message.
		assertEquals(account.getString(R.string.message_incorrect_username_password), Host.dialogMessage());
		assertFalse(TabWidget.isLogged);

		logIn(account, "", "");
		assertEquals(account.getString(R.string.message_enter_username_password), Host.dialogMessage());
	}

	@Test
	public void createAccountChecksItsFieldsThenRegistersAndLogsIn() {
		MyAccount account = loggedOff();
		account.findViewById(R.id.buttonCreateAccountLogin).performClick();
		CreateAccount create = Host.next(CreateAccount.class);

		// Each click fixes only the field named by the previous error, so the checks are seen in
		// order: email, then password ("short" has 5 characters), then phone ("+44").
		Host.type(create, R.id.newEmail, "not-an-address");
		create.findViewById(R.id.buttonJoin).performClick();
		assertEquals(create.getString(R.string.invalid_email_address), Host.dialogMessage());
		Host.type(create, R.id.newEmail, "new.user@mail.example");
		Host.type(create, R.id.newPassword, "short");
		create.findViewById(R.id.buttonJoin).performClick();
		assertEquals(create.getString(R.string.invalid_password), Host.dialogMessage());
		Host.type(create, R.id.newPassword, "secret1");
		Host.type(create, R.id.newPhone, "+44");
		create.findViewById(R.id.buttonJoin).performClick();
		assertEquals(create.getString(R.string.invalid_phone_number), Host.dialogMessage());

		// The country is chosen before a valid number is typed; the server still reports GBP for
		// the new account afterwards.
		select(create, R.id.newCountry, "Brazil");
		Host.type(create, R.id.newPhone, "+5511987654321");
		create.findViewById(R.id.buttonJoin).performClick();
		Host.waitFor(() -> TabWidget.isLogged);
		assertEquals("GBP", new DataRequest().login("new.user@mail.example", "secret1").getM_Currency());
		assertEquals(View.VISIBLE, account.findViewById(R.id.logged_layout).getVisibility());
	}

	@Test
	public void createAccountShowsTheServersError() {
		String user = Host.newAccount();
		loggedOff().findViewById(R.id.buttonCreateAccountLogin).performClick();
		CreateAccount create = Host.next(CreateAccount.class);
		Host.type(create, R.id.newEmail, user);
		Host.type(create, R.id.newPassword, "secret1");
		Host.type(create, R.id.newPhone, Host.OWN_NUMBER);
		create.findViewById(R.id.buttonJoin).performClick();
		// The server's own text is shown unchanged when registration is refused.
		assertEquals("The user name is already registered", Host.dialogMessage());
	}

	@Test
	public void refreshSignOutAddCreditAndForgottenPassword() {
		String user = Host.storedAccount();
		MyAccount account = loggedOff();
		String accountNumber = prefs.getString("account_number", null);
		// Puts the server currency back to GBP, sending the password as both old and new so it
		// stays the same.
		assertTrue(new DataRequest().updateSettings(accountNumber, "GBP", "", "secret1", "secret1"));

		account.findViewById(R.id.buttonRefresh).performClick();
		Host.waitFor(() -> ((TextView) account.findViewById(R.id.Balance)).getText().toString().equals("$5.00"));
		account.findViewById(R.id.buttonAddCreditMyAccount).performClick();
		// The add-credit intent's URL ends with "acc=" and the account number.
		assertTrue(Host.nextStarted().getDataString().endsWith("acc=" + accountNumber));

		account.findViewById(R.id.buttonSignOut).performClick();
		assertFalse(TabWidget.isLogged);
		// Signing out removes the stored password but leaves the user name in the login field.
		assertFalse(prefs.contains("Password"));
		assertEquals(View.VISIBLE, account.findViewById(R.id.login_layout).getVisibility());
		assertEquals(user, ((TextView) account.findViewById(R.id.username)).getText().toString());
		account.findViewById(R.id.buttonForgottenPassword).performClick();
		Intent browser = Host.nextStarted();
		assertEquals(account.getString(R.string.forgotten_password), browser.getDataString());
	}

	/**
	 * Types a name so that the empty-name check in onClick passes; the stored name differs from
	 * it, so every update from here also reports a name change.
	 */
	private MAMyDetails myDetails() {
		Host.storedAccount();
		MyAccount account = loggedOff();
		account.findViewById(R.id.buttonMyDetails).performClick();
		MAMyDetails details = Host.next(MAMyDetails.class);
		Host.type(details, R.id.Name, "Ann Lee");
		return details;
	}

	@Test
	public void myDetailsChangesThePasswordThatTheNextLoginUses() {
		MAMyDetails details = myDetails();
		assertEquals(prefs.getString("account_number", ""),
				((TextView) details.findViewById(R.id.AccountNumberMyDetails)).getText().toString());
		Host.type(details, R.id.oldPassword, "secret1");
		Host.type(details, R.id.changedPassword, "better7");
		details.findViewById(R.id.tlButtonUpdate).performClick();

		// contains is used because the message has one line per change, here the name line and the
		// password line.
		assertTrue(Host.dialogMessage().contains(details.getString(R.string.update_password_message)));
		assertEquals("better7", prefs.getString("Password", null));
		// After the change the server refuses the old password and accepts the new one.
		assertNull(new DataRequest().login(prefs.getString("Username", ""), "secret1"));
		assertNotNull(new DataRequest().login(prefs.getString("Username", ""), "better7"));
	}

	@Test
	public void myDetailsRefusesAWrongOldOrAShortNewPasswordAndUpdatesTheCountry() {
		MAMyDetails details = myDetails();
		// Both refusals happen before any server call, so the stored password is still secret1
		// after them.
		Host.type(details, R.id.oldPassword, "wrong1");
		Host.type(details, R.id.changedPassword, "better7");
		details.findViewById(R.id.tlButtonUpdate).performClick();
		assertEquals(details.getString(R.string.enter_old_password), Host.dialogMessage());
		Host.type(details, R.id.oldPassword, "secret1");
		Host.type(details, R.id.changedPassword, "bad");
		details.findViewById(R.id.tlButtonUpdate).performClick();
		assertEquals(details.getString(R.string.min_6_characters), Host.dialogMessage());
		assertEquals("secret1", prefs.getString("Password", null));

		// An empty new password skips both password checks, so this update only changes the
		// country.
		Host.type(details, R.id.changedPassword, "");
		select(details, R.id.spinner_myDetails_Country, "India");
		details.findViewById(R.id.tlButtonUpdate).performClick();
		assertTrue(Host.dialogMessage().contains(details.getString(R.string.update_country_message)));
		// Choosing India also changes the currency the server reports.
		assertEquals("INR", new DataRequest().login(prefs.getString("Username", ""), "secret1").getM_Currency());
		// Going back to the United Kingdom sets currencyspinner to 2, which exercises the branch
		// in doInBackground that sends that currency itself.
		select(details, R.id.spinner_myDetails_Country, "United Kingdom");
		details.findViewById(R.id.tlButtonUpdate).performClick();
		assertTrue(Host.dialogMessage().contains(details.getString(R.string.update_country_message)));
		assertEquals("United Kingdom", prefs.getString("country", null));
		assertEquals(2, prefs.getInt("currencyspinner", -1));
		assertEquals("GBP", new DataRequest().login(prefs.getString("Username", ""), "secret1").getM_Currency());
	}
}
