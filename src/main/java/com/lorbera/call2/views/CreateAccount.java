/*
 * Collects an email, password, phone number and optional promo code for sign-up, checks them when
 * Join is tapped, then registers and logs in on a background task. At startup the country spinner
 * is preselected from the SIM's country ISO code, or from the default locale when the SIM gives
 * none. Every selection rewrites the phone field with that country's dialing prefix. After a
 * successful registration and login, the results go into the "Call 2 preferences" file and the
 * currency index is derived from the chosen country position. MyAccount then logs in automatically
 * and this screen finishes.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.StartingScreen;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.model.LoginResult;
import com.lorbera.call2.tabs.MyAccount;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccount extends Activity implements View.OnClickListener {

	private Button joinButton;
	private Button termButton;
	private EditText etEmail, etPassword, etPhone, etPromoCode;
	private Spinner spinnerCountry;
	private String userName, password, phone, promoCode;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	private String error, country, countryCode;
	private ProgressDialog dialog;
	/**
	 * country_codes and phone_codes run parallel to the R.array.countries entries in the spinner:
	 * one spinner position indexes both arrays, so all three resources must keep the same order
	 * and length.
	 */
	private String[] country_codes;
	private int[] phone_codes;
	private Resources res;
	/**
	 * Holds this activity so the background task can hand it to StartingScreen.addANumber.
	 */
	private CreateAccount myself;
	/**
	 * Spinner index of the chosen country; it is stored per account and passed to
	 * DetailsContactView.setCurrencyInSpinner to pick the currency.
	 */
	private int country_position;
	private boolean registeredUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createaccount);
		this.myself = this;
		// initializeValues must run first because it finds the views, loads the arrays and reads
		// the SIM country; the adapter must be set before setDefaultLanguage, because setSelection
		// needs populated rows.
		initializeValues();
		setSpinnerAdapter();
		joinButton.setOnClickListener(this);
		termButton.setOnClickListener(this);
		spinnerCountry
				.setOnItemSelectedListener(new MyOnItemSelectedListener());
		setDefaultLanguage();
	}

	private void setDefaultLanguage() {
		// A non-empty SIM code is compared case-insensitively against every country code, so "us"
		// matches "US"; if nothing matches, the spinner stays on its first row.
		if (countryCode != null && countryCode.length() > 0) {
			for (int i = 0; i < country_codes.length; i++) {
				if (countryCode.equalsIgnoreCase(country_codes[i])) {
					Log.i(this.getClass().getSimpleName(),
							"Found the country! SIM");
					spinnerCountry.setSelection(i);
				}
			}
		} else {

			// Only reached when the SIM gives no code; the locale's country is tried against the
			// same list instead.
			if (Locale.getDefault().getCountry() != null) {
				countryCode = Locale.getDefault().getCountry();

				for (int i = 0; i < country_codes.length; i++) {
					if (countryCode.equalsIgnoreCase(country_codes[i])) {
						countryCode = Locale.getDefault().getCountry();

						Log.i(this.getClass().getSimpleName(),
								"Found the country! PHONE");
						spinnerCountry.setSelection(i);
					}
				}
			}
		}
		// Records the position at once, because the spinner's selection callback, which also sets
		// it, arrives later.
		country_position = spinnerCountry.getSelectedItemPosition();
	}

	private String getCountryCode() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// An empty result is treated like null by the length check in setDefaultLanguage, which
		// then falls back to the locale.
		String country_code = tm.getSimCountryIso();
		Log.i(this.getClass().getSimpleName(), "COUNTRY CODE - " + country_code);
		return country_code;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.buttonJoin:
			// The field values are captured here because the background task reads these fields,
			// not the views.
			userName = etEmail.getText().toString();
			password = etPassword.getText().toString();
			phone = etPhone.getText().toString();
			promoCode = etPromoCode.getText().toString();
			// The checks run in order and only the first failure is shown. A password needs at
			// least 6 characters and a phone at least 5. The phone field is prefilled with a
			// prefix such as "+44", so the user must add digits: "+44" plus "12" is 5 characters
			// and passes.
			if (!checkEmail(userName)) {
				GuiUtils.showErrorDialog(this,
						res.getString(R.string.invalid_email_address));
			} else if (password.length() <= 5) {
				GuiUtils.showErrorDialog(this,
						res.getString(R.string.invalid_password));
			} else if (phone.length() <= 4) {
				GuiUtils.showErrorDialog(this,
						res.getString(R.string.invalid_phone_number));
			} else {

				// The indeterminate dialog stays up until onPostExecute dismisses it, which blocks
				// further taps during registration.
				dialog = ProgressDialog
						.show(this, "", res
								.getString(R.string.message_creating_account),
								true);

				new AsyncRegisterTask().execute();
			}
			break;
		case R.id.buttonTerms:
			intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.voipapp.example/terms.cfm"));
			startActivity(intent);
			break;
		}
	}

	private void initializeValues() {
		joinButton = (Button) findViewById(R.id.buttonJoin);
		termButton = (Button) findViewById(R.id.buttonTerms);
		etEmail = (EditText) findViewById(R.id.newEmail);
		etPassword = (EditText) findViewById(R.id.newPassword);
		etPhone = (EditText) findViewById(R.id.newPhone);
		spinnerCountry = (Spinner) findViewById(R.id.newCountry);
		etPromoCode = (EditText) findViewById(R.id.newPromocode);
		res = getResources();
		phone_codes = res.getIntArray(R.array.phone_codes);
		country_codes = res.getStringArray(R.array.country_codes);
		// Read here so that setDefaultLanguage can preselect the country after the adapter is
		// attached.
		countryCode = getCountryCode();
	}

	private void setSpinnerAdapter() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.countries, android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(adapter);
	}

	/**
	 * The SectionIndexer methods return placeholder values; only the selection callbacks take part
	 * in this screen.
	 */
	private class MyOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener, SectionIndexer {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Replaces the phone field with "+" and the country's dialing code, so a code of 44
			// gives "+44" and any number typed earlier is lost. This also runs after the initial
			// setSelection, which prefills the field.
			country_position = pos;
			country = parent.getItemAtPosition(pos).toString();
			Log.v(this.getClass().getSimpleName(), "Position: " + pos
					+ ", country: " + country);
			int phone_code = phone_codes[pos];
			etPhone.setText("+" + phone_code);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}

		@Override
		public int getPositionForSection(int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

	/**
	 * Registers, then logs in with the same credentials, then saves the results, all off the UI
	 * thread. It returns 1 on full success; otherwise it returns 0 and leaves the server's message
	 * in error.
	 */
	class AsyncRegisterTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			DataRequest data = new DataRequest();
			registeredUser = data.createNewAccount(userName, password, phone,
					promoCode, getMACAddress());
			if (registeredUser) {
				Log.i("DATA", "Usename " + userName
						+ ", ANumber " + phone + ", PromoCode "
						+ ", MACAddress " + getMACAddress());
				// A fresh DataRequest is used for login, so when login fails, the message read
				// below comes from the login request, not the registration.
				data = new DataRequest();
				LoginResult userLoggedInfo = data.login(userName, password);
				if (userLoggedInfo != null) {
					SharedPreferences settings = getSharedPreferences(
							"Call 2 preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					editor
							.putString("affiliate_code", userLoggedInfo
									.getM_AffiliateCode());
					editor.putString("Username", userName);
					editor.putString("Password", password);
					editor.putString("account_number", userLoggedInfo
							.getM_AccountNumber());
					// Suffixing the account number lets several accounts keep their own country
					// position and phone number under separate keys.
					editor.putInt("country_position_register_"
							+ userLoggedInfo.getM_AccountNumber(),
							country_position);
					editor.putString("currency", userLoggedInfo.getM_Currency());
					editor.putString("country", country);
					editor.putString("anumber_register_"
							+ userLoggedInfo.getM_AccountNumber(), phone);
					Log.e("DATA", "ANumber " + phone);
					// The commit must come before setCurrencyInSpinner, which reads account_number
					// and Password back from the same preferences.
					editor.commit();

					Log.i("Country", "Country position " + country_position);
					// Maps the country position to a currency index, saves it, and for non-default
					// indexes sends it to the server.
					DetailsContactView.setCurrencyInSpinner(country_position,
							settings);
					Log.i("Login", "username" + userName
							+ ", affiliate code "
							+ userLoggedInfo.getM_AffiliateCode()
							+ ", account number "
							+ userLoggedInfo.getM_AccountNumber()
							+ " currency " + userLoggedInfo.getM_Currency());
					// Contact import and phone-number registration run here, still on the worker
					// thread, before success is reported.
					StartingScreen.addContactsFromPhone(CreateAccount.this);
					StartingScreen.addANumber(CreateAccount.this,
							CreateAccount.this.myself);
					return 1;
				}
				error = data.getErrorMessage();
			} else {
				error = data.getErrorMessage();
			}
			publishProgress(0);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed on both outcomes, before either the toast or the error
			// dialog appears.
			dialog.dismiss();
			if (result == 1) {
				Toast
						.makeText(getApplicationContext(), getResources()
								.getString(R.string.account_created_message),
								Toast.LENGTH_LONG).show();
				// Passes the new credentials to the account tab through its static reference, then
				// closes this screen.
				MyAccount.self.autoLogin(userName, password);
				CreateAccount.this.finish();
			} else {
				GuiUtils.showErrorDialog(CreateAccount.this, error);
			}
		}
	}

	/**
	 * Returns the first non-empty identifier among: the Wi-Fi MAC address, the ANDROID_ID setting,
	 * the telephony device ID, the line-1 number, and finally the current time in milliseconds as
	 * a decimal string.
	 */
	public String getMACAddress() {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String MACAddress = info.getMacAddress();
		if (MACAddress == null || MACAddress.equals("")) {
			MACAddress = Settings.System.getString(super
					.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (MACAddress == null || MACAddress.equals("")) {
			MACAddress = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.getDeviceId();
		}
		if (MACAddress == null || MACAddress.equals("")) {
			MACAddress = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.getLine1Number();
		}
		if (MACAddress == null || MACAddress.equals("")) {
			MACAddress = String.format("%d", new Date().getTime());
		}
		Log.i(this.getClass().getSimpleName(), "MAC address is: " + MACAddress);
		return MACAddress;
	}

	private boolean checkEmail(String email) {
		// Empty input is rejected before the pattern is run.
		if (email.length() == 0)
			return false;
		Matcher m = EMAIL_ADDRESS_PATTERN.matcher(email);
		return m.matches();
	}

}
