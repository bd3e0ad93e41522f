/*
 * Shows the stored account from the shared preferences and lets the user change the name, the
 * password and the country. onCreate fills the fields and selects the spinner entry saved under a
 * key built from the account number. onClick checks the input on the main thread and, only when
 * every check passes, shows the progress dialog and starts AsyncUpdateTask. The task writes each
 * changed value back to the same preferences and sends a password change to the server through
 * DataRequest.updateSettings. It adds one line per change to the message that onPostExecute shows;
 * the dialog field is set by onClick and dismissed there.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.DataRequest;

/**
 * My details: shows the stored account and changes the name, the password and the country.
 */
public class MAMyDetails extends Activity implements View.OnClickListener {
	/**
	 * Shared by the activity and its task; the task reads and writes these preferences.
	 */
	private SharedPreferences prefs;
	private EditText etName, etOldPassword, etNewPassword;
	private Spinner spinnerCountry;
	/**
	 * Read once in onCreate and used both for the server calls and as the suffix of the country
	 * key, so each account keeps its own country position.
	 */
	private String accountNumber;
	/**
	 * Created in onClick just before the task starts and dismissed in onPostExecute, so one update
	 * runs per dialog.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydetails);
		prefs = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
		accountNumber = prefs.getString("account_number", "");

		((TextView) findViewById(R.id.EmailDetails)).setText(prefs.getString("Username", ""));
		((TextView) findViewById(R.id.AccountNumberMyDetails)).setText(accountNumber);
		((TextView) findViewById(R.id.AffiliateCodeMyDetails)).setText(prefs.getString("affiliate_code", ""));
		etName = (EditText) findViewById(R.id.Name);
		etName.setText(prefs.getString("name", ""));
		etOldPassword = (EditText) findViewById(R.id.oldPassword);
		etNewPassword = (EditText) findViewById(R.id.changedPassword);

		spinnerCountry = (Spinner) findViewById(R.id.spinner_myDetails_Country);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.countries,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(adapter);
		// The position comes from countryPosition, the same value doInBackground later compares
		// against to decide whether the country changed; false turns off the selection animation.
		spinnerCountry.setSelection(countryPosition(), false);

		findViewById(R.id.tlButtonUpdate).setOnClickListener(this);
	}

	/** The country chosen at registration, or the last one chosen here. */
	private int countryPosition() {
		// Falls back to 0, the first entry of R.array.countries, when nothing is stored; for
		// account 123 the key read is "country_position_register_123".
		return prefs.getInt("country_position_register_" + accountNumber, 0);
	}

	@Override
	public void onClick(View v) {
		// Only the name is trimmed, so spaces in a password count as characters.
		String name = etName.getText().toString().trim();
		String oldPassword = etOldPassword.getText().toString();
		String newPassword = etNewPassword.getText().toString();
		// Checks run in order: name, then the old password and the length, both only when a new
		// password was typed. Example: a correct old password with new "bad" gets
		// min_6_characters; an empty new password skips both checks, so only the name and the
		// country are updated.
		if (name.length() == 0) {
			GuiUtils.showErrorDialog(this, getString(R.string.enter_full_name));
		} else if (newPassword.length() > 0 && !oldPassword.equals(prefs.getString("Password", ""))) {
			GuiUtils.showErrorDialog(this, getString(R.string.enter_old_password));
		} else if (newPassword.length() > 0 && newPassword.length() < 6) {
			GuiUtils.showErrorDialog(this, getString(R.string.min_6_characters));
		} else {
			dialog = ProgressDialog.show(this, "", getString(R.string.message_updating_details), true);
			// The parameter order name, old, new is what doInBackground reads as params[0], [1]
			// and [2].
			new AsyncUpdateTask().execute(name, oldPassword, newPassword);
		}
	}

	/**
	 * Sends what changed and answers the messages to show, or the server's error.
	 */
	private class AsyncUpdateTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set only when the server refuses the password change; onPostExecute then leaves the
		 * typed passwords in place.
		 */
		private boolean failed;

		@Override
		protected String doInBackground(String... params) {
			StringBuilder messages = new StringBuilder();
			// The name is saved only in the preferences, and before the password is sent, so a
			// refused password change still keeps the new name.
			if (!params[0].equals(prefs.getString("name", ""))) {
				prefs.edit().putString("name", params[0]).commit();
				messages.append(getString(R.string.update_name_message)).append('\n');
			}
			if (params[2].length() > 0) {
				DataRequest request = new DataRequest();
				// The password update also carries the currency, taken from MoreSettings.sendItems
				// at the stored currencyspinner index, so the server's currency is resent
				// unchanged.
				String currency = MoreSettings.sendItems[prefs.getInt("currencyspinner", 0)];
				// On refusal the task returns at once, so a country change made in the same update
				// is not applied.
				if (!request.updateSettings(accountNumber, currency, "", params[1], params[2])) {
					failed = true;
					String error = request.getErrorMessage();
					return error != null ? error : getString(R.string.message_something_wrong);
				}
				// Stored only after the server accepted it, so the next check in onClick compares
				// against the new password.
				prefs.edit().putString("Password", params[2]).commit();
				messages.append(getString(R.string.update_password_message)).append('\n');
			}
			int position = spinnerCountry.getSelectedItemPosition();
			if (position != countryPosition()) {
				prefs.edit().putInt("country_position_register_" + accountNumber, position)
						.putString("country", spinnerCountry.getSelectedItem().toString()).commit();
				// currencyspinner is read back after this call, so the check below sees whatever
				// value it leaves.
				DetailsContactView.setCurrencyInSpinner(position, prefs);
				// setCurrencyInSpinner leaves GBP, a new account's currency, unsent; a change back to it is sent here
				if (prefs.getInt("currencyspinner", 0) == 2) {
					// The stored password is sent as both old and new, so the server keeps the
					// password and only receives the currency.
					String password = prefs.getString("Password", "");
					new DataRequest().updateSettings(accountNumber, MoreSettings.sendItems[2], "", password, password);
				}
				messages.append(getString(R.string.update_country_message)).append('\n');
			}
			// trim drops the final newline; with no change at all the generic
			// update_details_message is shown.
			return messages.length() > 0 ? messages.toString().trim() : getString(R.string.update_details_message);
		}

		@Override
		protected void onPostExecute(String message) {
			dialog.dismiss();
			if (!failed) {
				etOldPassword.setText("");
				etNewPassword.setText("");
			}
			// The same dialog shows both success lines and the server's error.
			GuiUtils.showErrorDialog(MAMyDetails.this, message);
		}
	}
}
