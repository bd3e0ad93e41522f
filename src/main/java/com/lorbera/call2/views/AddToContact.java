/*
 * Adds a phone number to an existing contact, both in the shared callDatabase and on the device
 * through PhoneDevice. The caller must pass "contactId" as a numeric string, "number" to prefill
 * the field and "phoneName" to find the device contact; without an extras bundle the activity
 * fails at once. The spinner label the user selects becomes the stored title of the number.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;

public class AddToContact extends Activity
{
	private Button saveButton;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recentsaddtocontact);
		
		// get the intent information passed by the caller
		Bundle bndl = getIntent().getExtras();
		final String contactId = bndl.getString("contactId");
		final String number = bndl.getString("number");
				
		EditText editNumber = (EditText) findViewById(R.id.addToContactNumber);
		editNumber.setText(number);
		
		// Order matters: the spinner position read on save indexes this same array.
		final String[] items = { 
			getString(R.string.spinner_CreateContact_Home),
			getString(R.string.spinner_CreateContact_Work),
			getString(R.string.spinner_CreateContact_Mobile),
		};
		
		final Spinner spinner = (Spinner) findViewById(R.id.addToContactSpinner);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		saveButton = (Button) findViewById(R.id.buttonSaveRecentAddToContact);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String spinnerSelection = items[spinner.getSelectedItemPosition()];
				// Reads the field rather than the extra, so a number the user edited is what gets
				// saved.
				String number = editNumber.getText().toString();
				if (number.length() == 0)
				{
					GuiUtils.showErrorDialog(AddToContact.this, getResources().getString(R.string.fill_phone_number));
				}
				else
				{
					TabWidget.callDatabase.open();
					TabWidget.callDatabase.insertNumberToContact(spinnerSelection, number, Integer.parseInt(contactId));
					TabWidget.callDatabase.close();
					// The device contact is matched by the display name passed in, not by
					// contactId.
					String flName = bndl.getString("phoneName");
					PhoneDevice.addPhoneToContact(flName, number, spinnerSelection);
					AddToContact.this.finish();
				}
			}
		});
	}
	
	

}
