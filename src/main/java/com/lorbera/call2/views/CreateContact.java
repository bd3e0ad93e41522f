/*
 * Lets the user enter a contact's first and last name, phone number and a Home/Work/Mobile label,
 * with the number prefilled from the "number" extra. On Save it requires at least one name and a
 * non-empty number. It then writes the contact both to the app database through
 * TabWidget.callDatabase and to the device's contacts through PhoneDevice, and closes.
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

public class CreateContact extends Activity {
	
	private Button saveButton;
	/**
	 * Defaults to empty, so the number field is blank when the activity starts without extras.
	 */
	private String number = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createcontact);
		//получаем переданные данные
		Bundle bndl = getIntent().getExtras();
		if(bndl != null) {
			number = bndl.getString("number");
		}
		
		//устанавливаем номер
		EditText editNumber = (EditText) findViewById(R.id.createContactNumber);
		editNumber.setText(number);
		
		//добавляем спинер
		final String[] items = new String[] {
			getString(R.string.spinner_CreateContact_Home),
			getString(R.string.spinner_CreateContact_Work),
			getString(R.string.spinner_CreateContact_Mobile)
		};
		final Spinner spinner = (Spinner) findViewById(R.id.createContactSpinner);
		//добавляем адаптер
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
		
		//вешаем обработчик нажатия на кнопку сейв
		saveButton = (Button) findViewById(R.id.buttonCreateContact);
		saveButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String firstName = ((EditText) findViewById(R.id.createContactFirstName)).getText().toString();
				String lastName = ((EditText) findViewById(R.id.createContactLastName)).getText().toString();
				String updatedNumber = ((EditText) findViewById(R.id.createContactNumber)).getText().toString();
				// The label is the localized string at the spinner's position, not an index, and
				// that text is stored in both places.
				String spinnerSelection = items[spinner.getSelectedItemPosition()];
				//проверка вводА данных
				if(firstName.length() == 0 && lastName.length() == 0) GuiUtils.showErrorDialog(CreateContact.this,getResources().getString(R.string.fill_last_or_first_name));
				else {
					if(updatedNumber.length() == 0) GuiUtils.showErrorDialog(CreateContact.this,getResources().getString(R.string.fill_phone_number));
					else {
						//сохранение данных
						TabWidget.callDatabase.open();
						TabWidget.callDatabase.insertContact(firstName, lastName, updatedNumber, spinnerSelection);
						TabWidget.callDatabase.close();
						
						// The device contact is written after the app database, and the screen
						// closes only after both writes.
						PhoneDevice.addContact(firstName, lastName, updatedNumber, spinnerSelection);
						finish();
					}
				}
			}
		});
		
	}
}
