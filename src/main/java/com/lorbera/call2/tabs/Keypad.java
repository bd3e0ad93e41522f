/*
 * Runs the keypad tab and the call flow that other screens share. The digit keys append their
 * labels to the number field, and the call button goes through callToNumber. callToNumber checks
 * its preconditions in order and stops at the first that fails, showing a dialog or opening
 * another screen. When all of them pass, CallBackTask asks the server for a call-back off the main
 * thread, then keeps the returned reference and a recent-call row with zero duration and cost so
 * they can be filled in later. The number field and the waiting reference are static so other
 * screens, such as TabWidget, can reach them.
 */
package com.lorbera.call2.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.NoInternet;
import com.lorbera.call2.R;
import com.lorbera.call2.Utils;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.model.CreateCallBackResult;
import com.lorbera.call2.views.AddNumber;
import com.lorbera.call2.views.AllContacts;
import com.lorbera.call2.views.ContactDetails;
import com.lorbera.call2.views.CreateContact;
import com.lorbera.call2.views.DetailsContactView;
import com.lorbera.call2.views.MoreSettings;

/**
 * The keypad tab: dials a number and places it as a Call2 call-back.
 */
public class Keypad extends Activity implements View.OnClickListener {
	/**
	 * These twelve buttons all reach the default branch of onClick, which appends the button's own
	 * label, so the label is exactly what is dialled.
	 */
	private static final int[] KEYS = { R.id.buttonKeypad0, R.id.buttonKeypad1, R.id.buttonKeypad2,
			R.id.buttonKeypad3, R.id.buttonKeypad4, R.id.buttonKeypad5, R.id.buttonKeypad6, R.id.buttonKeypad7,
			R.id.buttonKeypad8, R.id.buttonKeypad9, R.id.buttonKeypad11, R.id.buttonKeypad22 };

	/**
	 * Set again by every onCreate, so it points at the field of the newest keypad.
	 */
	public static EditText phoneNumber;
	/** CallRef of the call-back waiting for its duration and cost; "" when none waits. */
	public static String refNumber = "";
	/** Id of the recent-call row that refNumber belongs to. */
	public static int lastRecentId;

	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keypad);
		phoneNumber = (EditText) findViewById(R.id.editPhoneText1);
		for (int key : KEYS) {
			findViewById(key).setOnClickListener(this);
		}
		findViewById(R.id.buttonKeypadDelete).setOnClickListener(this);
		findViewById(R.id.buttonKeypadCall).setOnClickListener(this);
		findViewById(R.id.buttonKeypadAddID).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reaching the keypad clears the flag, so My Account will not send the user back here a
		// second time.
		TabWidget.needBack = false;
	}

	@Override
	public void onClick(View v) {
		// Read before the switch so every branch sees the text as it was when the button was
		// pressed.
		String number = phoneNumber.getText().toString();
		switch (v.getId()) {
		case R.id.buttonKeypadDelete:
			Editable text = phoneNumber.getText();
			if (text.length() > 0) {
				// Removes the last character; an empty field is left as it is.
				text.delete(text.length() - 1, text.length());
			}
			break;
		case R.id.buttonKeypadCall:
			callToNumber(number, null, null, false);
			break;
		case R.id.buttonKeypadAddID:
			addContact(number);
			break;
		// This case and the next come from the dialog built by addContact, which registers this
		// activity as their listener, so dialog is set before they can be clicked.
		case R.id.buttonKeypadCreateContact:
			startActivity(new Intent(getParent(), CreateContact.class).putExtra("number", number)
					.putExtra("from", "keypad").setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			dialog.dismiss();
			break;
		case R.id.buttonKeypadAddNumber:
			startActivity(new Intent(getParent(), AllContacts.class).putExtra("number", number)
					.putExtra("from", "keypad").setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			dialog.dismiss();
			break;
		default:
			phoneNumber.append(((Button) v).getText());
		}
	}

	/** Offers to create a contact with the dialled number or to add it to an existing one. */
	private void addContact(String number) {
		// An empty number shows an error instead of the add dialog.
		if (number.length() == 0) {
			GuiUtils.showErrorDialog(getParent(), getString(R.string.add_number_empty));
			return;
		}
		dialog = new Dialog(getParent());
		dialog.setContentView(R.layout.keypadadd);
		dialog.setTitle(getString(R.string.communicate_add_number));
		dialog.setCancelable(true);
		((TextView) dialog.findViewById(R.id.textViewKeypadNumber)).setText(number);
		dialog.findViewById(R.id.buttonKeypadCreateContact).setOnClickListener(this);
		dialog.findViewById(R.id.buttonKeypadAddNumber).setOnClickListener(this);
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.keypad_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contextMenuText2:
			addCredit(this);
			break;
		case R.id.contextMenuText3:
			phoneNumber.setText("");
			break;
		}
		return true;
	}

	private static void addCredit(Activity activity) {
		// The account number is read from preferences, or "" when none is stored, and added to the
		// top-up page address opened in the browser.
		String accountNumber = activity.getSharedPreferences("Call 2 preferences", MODE_PRIVATE).getString("account_number", "");
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.phoneco.example/iphone/trans_choice.cfm?acc=" + accountNumber)));
	}

	/**
	 * Places a call the Call2 way after the checks: logged in, an own number to be rung back on, a
	 * network, the recents warning and the credit warning.
	 *
	 * @param number the number to call
	 * @param dialogOwner the screen that shows the dialogs, or null for the tab screen
	 * @param starter the screen that starts the next one, or null for the tab screen
	 * @param fromRecents true when the call is placed from the recent calls
	 */
	public static void callToNumber(final String number, ContactDetails dialogOwner, ContactDetails starter,
			boolean fromRecents) {
		// A null dialogOwner or starter falls back to the tab screen.
		final Activity owner = dialogOwner != null ? dialogOwner : TabWidget.myself;
		Activity from = starter != null ? starter : TabWidget.myself;
		Resources res = owner.getResources();
		final SharedPreferences prefs = owner.getSharedPreferences("Call 2 preferences", MODE_PRIVATE);

		if (number.length() == 0) {
			GuiUtils.showErrorDialog(owner, res.getString(R.string.add_number_empty));
			return;
		}
		if (!TabWidget.isLogged) {
			// needBack makes My Account return to the keypad after login, and tab 0 is My Account.
			TabWidget.needBack = true;
			TabWidget.tabHost.setCurrentTab(0);
			GuiUtils.showErrorDialog(TabWidget.myself, res.getString(R.string.need_login));
			return;
		}
		// "currentNumberId" is -1 when none is stored, and getMyNumbersNumber returns null for an
		// id with no row, so either case opens AddNumber and hands it the dialled number in
		// "special_number".
		final String ownNumber = TabWidget.callDatabase.getMyNumbersNumber(prefs.getInt("currentNumberId", -1));
		if (ownNumber == null) {
			from.startActivity(new Intent(from, AddNumber.class).putExtra("my_namber", "yes")
					.putExtra("first_number", "yes").putExtra("return_to", "keypad")
					.putExtra("special_number", number));
			return;
		}
		if (!Utils.isConnection(owner)) {
			new AlertDialog.Builder(owner).setTitle(res.getString(R.string.no_internet_message_in_call_title))
					.setMessage(res.getString(R.string.no_internet_message_in_call))
					.setPositiveButton(res.getString(R.string.message_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							owner.startActivity(new Intent(owner, NoInternet.class));
						}
					}).show();
			return;
		}
		// Shared by both paths: the recents confirmation runs it as its Yes button, and the direct
		// path calls it at once.
		final DialogInterface.OnClickListener checkCredit = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				int warning = prefs.getInt("credit_warning", 0);
				float balance = prefs.getFloat("Balance", 0);
				// A warning index of 0 turns the check off; otherwise it picks the threshold, so
				// index 2 with a balance under creditItemsValue[2] shows the warning before
				// calling.
				if (warning > 0 && balance < MoreSettings.creditItemsValue[warning]) {
					Resources res = owner.getResources();
					// "currencyspinner" indexes the currency sign shown in front of the balance.
					String sign = DetailsContactView.valutes[prefs.getInt("currencyspinner", 0)];
					new AlertDialog.Builder(owner).setTitle(res.getString(R.string.message_credit_warning))
							.setMessage(String.format(res.getString(R.string.message_your_balance), sign, balance))
							.setPositiveButton(res.getString(R.string.call_number), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int which) {
									new CallBackTask(owner, number, ownNumber).execute();
								}
							}).setNegativeButton(res.getString(R.string.message_top_up), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int which) {
									addCredit(owner);
								}
							}).show();
				} else {
					new CallBackTask(owner, number, ownNumber).execute();
				}
			}
		};
		// The confirmation is asked only for calls from the recent calls, and only while "check2"
		// is true, which is its default.
		if (fromRecents && prefs.getBoolean("check2", true)) {
			new AlertDialog.Builder(owner).setMessage(String.format(res.getString(R.string.call_to_nr), number))
					.setPositiveButton(res.getString(R.string.message_yes), checkCredit)
					.setNegativeButton(res.getString(R.string.message_no), null).show();
		} else {
			// The listener never reads its dialog argument, so it can be called directly with
			// null.
			checkCredit.onClick(null, 0);
		}
	}

	/**
	 * Asks the server for the call-back, keeps its CallRef and the call as a recent row.
	 */
	private static class CallBackTask extends AsyncTask<Void, Void, CreateCallBackResult> {
		private final Activity owner;
		private final String number;
		private final String ownNumber;

		CallBackTask(Activity owner, String number, String ownNumber) {
			this.owner = owner;
			this.number = number;
			this.ownNumber = ownNumber;
		}

		@Override
		protected CreateCallBackResult doInBackground(Void... params) {
			SharedPreferences prefs = owner.getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
			// Runs off the main thread; the credentials come from preferences, with "" for any
			// that are missing.
			return new DataRequest().createCallBack(prefs.getString("account_number", ""),
					prefs.getString("Password", ""), ownNumber, number);
		}

		@Override
		protected void onPostExecute(CreateCallBackResult result) {
			// null means no answer came back; for an error answer the message text is carried in
			// the CallRef field and shown as it is.
			if (result == null) {
				GuiUtils.showErrorDialog(owner, owner.getString(R.string.message_unable_request_callback));
			} else if (result.isError()) {
				GuiUtils.showErrorDialog(owner, result.getM_CallRef());
			} else {
				// Each successful call overwrites both statics, so only the latest call-back waits
				// for its duration and cost.
				refNumber = result.getM_CallRef();
				// The row starts with the current time in milliseconds and "0" for both duration
				// and cost.
				lastRecentId = (int) TabWidget.callDatabase.insertRecentCall(number,
						Long.toString(System.currentTimeMillis()), "0", "0");
				new AlertDialog.Builder(owner).setMessage(owner.getString(R.string.message_receive_incoming_call))
						.setPositiveButton(owner.getString(R.string.message_ok), null).show();
			}
		}
	}
}
