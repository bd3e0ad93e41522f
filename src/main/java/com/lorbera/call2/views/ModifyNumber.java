package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;

/**
 * Allows user to modify or delete a saved phone number
 * 
 * 
 */
public class ModifyNumber extends Activity {

	/**
	 * Button allows to delete number
	 */
	private Button deleteButton;

	/**
	 * Button allows to save number
	 */
	private Button saveButton;

	/**
	 * Represents users number
	 */
	private String userNumber;

	/**
	 * Phone manager
	 */
	private TelephonyManager telephonyManager;

	/**
	 * Called when activity is creating
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifynumber);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// This may be null or empty when the SIM does not expose the number. number.equals(null)
		// is false, so deletion is then allowed.
		userNumber = telephonyManager.getLine1Number();
		// id of the number to edit
		Bundle extras = getIntent().getExtras();
		// Assumes the intent carries extras. If "numberId" is missing, id 0 is read.
		int numberId = extras.getInt("numberId");
		// The shared database is opened only around each group of reads or writes and closed
		// straight after.
		TabWidget.callDatabase.open();
		String title = TabWidget.callDatabase.getNumberTitle(numberId);
		String number = TabWidget.callDatabase.getMyNumbersNumber(numberId);
		TabWidget.callDatabase.close();

		final EditText editTitle = (EditText) findViewById(R.id.editTitle);
		editTitle.setText(title);
		final EditText editNumber = (EditText) findViewById(R.id.editNumber);
		editNumber.setText(number);
		// deletes the number unless it is the device's own number
		deleteButton = (Button) findViewById(R.id.buttonDelete);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Compares the stored number, not the text currently in the edit field.
				if (number.equals(userNumber)) {
					GuiUtils.showErrorDialog(ModifyNumber.this, getResources()
							.getString(R.string.delete_default_number_message));
				} else {
					Intent i = new Intent(ModifyNumber.this, MAMyNumbers.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					TabWidget.callDatabase.open();
					TabWidget.callDatabase.deleteUserNumber(number);
					TabWidget.callDatabase.close();

					startActivity(i);
				}
			}
		});
		// saves the edited title and number
		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The regex is checked first, so the empty-text branch is reached only if
				// phoneNumberReg accepts an empty string.
				if (editNumber.getText().toString()
						.matches(PhoneDevice.phoneNumberReg) == false) {
					GuiUtils.showErrorDialog(ModifyNumber.this, getResources()
							.getString(R.string.enter_correct_number));
				} else if (editNumber.getText().toString().length() == 0) {
					GuiUtils.showErrorDialog(ModifyNumber.this, getResources()
							.getString(R.string.enter_phone));
				} else {
					Intent i = new Intent(ModifyNumber.this, MAMyNumbers.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					TabWidget.callDatabase.open();
					// The original stored number identifies the row to change. The edited title
					// and number replace its values.
					TabWidget.callDatabase.modifyUserNumber(number, editTitle
							.getText().toString(), editNumber.getText()
							.toString());
					TabWidget.callDatabase.close();

					startActivity(i);
				}
			}
		});
	}

	/**
	 * Returns to the numbers list when the back key is pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back returns to the existing numbers list, and all other keys get default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(this, MAMyNumbers.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
