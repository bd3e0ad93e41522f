/*
 * Shows a sign-in screen, fills the username and password fields from the "Call 2 preferences"
 * store, and on the login button runs a background request through DataRequest. On success the
 * returned account details and the credentials are written back to the same store, phone contacts
 * are imported through StartingScreen, and the activity finishes and opens TabWidget. On failure
 * an error dialog is shown. Intent extras can carry an "error" message to show at start, or a
 * "start from keypadKlass" flag that is passed on to TabWidget after login.
 */
package com.lorbera.call2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.MyActivityGroup;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.model.LoginResult;
import com.lorbera.call2.views.CreateAccount;

public class Login extends MyActivityGroup implements View.OnClickListener {
	private Button createAccountButton, loginButton, forgottenPasswordButton;
	private EditText etLogin, etPassword;

	private ProgressDialog dialog;

	private String login;
	private String password;
	private String error;
	private SharedPreferences preferences;
	private Intent intent;
	private Bundle bundle;
	private boolean startFromKeypad;
	/**
	 * Set to true each time a login request starts; it is public static so other screens can read
	 * it, and nothing here resets it.
	 */
	public static boolean needRefreshRates = false;
	
	private LoginResult userLoggedInfo;

	public String MACAddress;
	/**
	 * Set in onCreate to the newest instance, then handed to StartingScreen.addANumber from the
	 * background task.
	 */
	private static Login myself;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		// Must run first, because it assigns the buttons, the preferences and the bundle that the
		// following lines use.
		initializeValues();
		myself = this;

		createAccountButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		forgottenPasswordButton.setOnClickListener(this);

		WifiManager wimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo winfo = wimanager.getConnectionInfo();
		MACAddress = winfo.getMacAddress();

		// An "error" extra wins over the keypad flag: when both are present, startFromKeypad stays
		// false.
		if (bundle != null) {
			if (bundle.containsKey("error")) {
				GuiUtils.showErrorDialog(this, bundle.getString("error"));
			} else if (bundle.containsKey("start from keypadKlass")) {
				if (bundle.getBoolean("start from keypadKlass")) {
					startFromKeypad = true;
				}
			}
		}

		// Stores the MAC address under the key "MACAdress", spelled as the key is, in the same
		// preferences file; commit writes it synchronously.
		SharedPreferences settings = getSharedPreferences("Call 2 preferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("MACAdress", MACAddress);
		editor.commit();

		// Either key alone is enough to fill both fields; a missing value becomes an empty string.
		if (preferences.contains("Username") || preferences.contains("Password")) {
			etLogin.setText(preferences.getString("Username", ""));
			etPassword.setText(preferences.getString("Password", ""));
		}

	}

	// react to clicks in this activity
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonCreateAccountLogin:
			intent = new Intent(this, CreateAccount.class);
			// Finishing here takes the login screen off the back stack before account creation
			// opens.
			finish();
			startActivity(intent);
			break;
		case R.id.buttonLogin:
			if (Utils.isConnection(this)) {
				login = etLogin.getText().toString();
				password = etPassword.getText().toString();
				// Both fields must be non-empty; otherwise no request is sent and a dialog asks
				// for both values.
				if (login.length() != 0 && password.length() != 0) {
					// Kept in a field so that onPostExecute can dismiss it when the task ends.
					dialog = ProgressDialog.show(this, "", getResources()
							.getString(R.string.message_loggin_in), true);
					needRefreshRates = true;
					new AsyncLogInTask().execute();
				} else {
					GuiUtils
							.showErrorDialog(
									this,
									getResources()
											.getString(
													R.string.message_enter_username_password));
				}
			} else {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.message_no_internet_connection),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.buttonForgottenPassword:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
					.getString(R.string.forgotten_password)));
			startActivity(intent);
			break;
		}
	}

	// get references to necessary components
	private void initializeValues() {
		createAccountButton = (Button) findViewById(R.id.buttonCreateAccountLogin);
		loginButton = (Button) findViewById(R.id.buttonLogin);
		forgottenPasswordButton = (Button) findViewById(R.id.buttonForgottenPassword);
		etLogin = (EditText) findViewById(R.id.username);
		etPassword = (EditText) findViewById(R.id.password);

		preferences = getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE);
		bundle = getIntent().getExtras();
	}

	// login
	class AsyncLogInTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// 1 means success and 0 means any failure; onPostExecute branches only on this value.
			Integer succes = 0;
			DataRequest dataRequest = new DataRequest();
			// A null result from DataRequest.login is treated as wrong credentials.
			userLoggedInfo = dataRequest.login(login, password);
			if (userLoggedInfo != null) {
				succes = 1;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("Username", login);
				editor.putString("Password", password);
				editor.putString("affiliate_code", userLoggedInfo
						.getM_AffiliateCode());
				editor.putString("account_number", userLoggedInfo
						.getM_AccountNumber());
				editor.putString("currency", userLoggedInfo.getM_Currency());
				// DTMF identifier
				editor.putString("dtmfidentifier", userLoggedInfo
						.getM_DTMFIdentifier());

				// commit blocks until written, which here happens on the background thread rather
				// than the UI thread.
				editor.commit();
				GuiUtils.Log("username" + login + ", affiliate code "
						+ userLoggedInfo.getM_AffiliateCode()+ ",account number "
						+ userLoggedInfo.getM_AccountNumber() + " currency "
						+ userLoggedInfo.getM_Currency(), 0);
				// Both contact steps run before the result is returned, so the progress dialog
				// stays up until they finish.
				StartingScreen.addContactsFromPhone(Login.this);
				StartingScreen.addANumber(Login.this, Login.myself);

			} else {
				// Set on the worker thread and read later in onPostExecute, which shows it in the
				// failure dialog.
				error = getResources().getString(R.string.message_incorrect_username_password);
				publishProgress(0);
			}
			return succes;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog != null)
				dialog.dismiss();
			Log.i("Login", "The dialog was closed");
			// TabWidget.isLogged is a shared static flag that marks the session as logged in for
			// other screens.
			if (result == 1) {
				TabWidget.isLogged = true;
				// Both branches finish this activity and open TabWidget with
				// FLAG_ACTIVITY_CLEAR_TOP; only the keypad case passes the "start from
				// keypadKlass" extra on.
				if (startFromKeypad) {
					intent = new Intent(Login.this, TabWidget.class);
					intent.putExtra("start from keypadKlass", true);
					intent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					finish();
					startActivity(intent);
				} else {
					intent = new Intent(Login.this, TabWidget.class);
					intent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					finish();
					startActivity(intent);
				}
			} else {
				// A null or empty message falls back to the generic "something wrong" text.
				if (error != null) {
					if (error.length() > 0) {
						GuiUtils.showErrorDialog(Login.this, error);
					} else {
						GuiUtils
								.showErrorDialog(
										Login.this,
										getResources()
												.getString(R.string.message_something_wrong));
					}
				} else {
					GuiUtils.showErrorDialog(
							Login.this,
							getResources().getString(R.string.message_something_wrong));
				}
			}
		}
	}

}
