/*
 * Saves a title and phone number typed by the user into the shared callDatabase, then moves on to
 * another screen. The save handler picks the insert from the launching extras: a "my_namber" extra
 * selects insertMyNumberToContact, and otherwise the number is inserted with contact id 0. The
 * first saved number also becomes "currentNumberId" in the preferences. Afterwards the activity
 * either switches to tab 3 and fills the keypad with "special_number", or opens MAMyNumbers on a
 * cleared stack.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.tabs.Keypad;
import com.lorbera.call2.tabs.MyAccount;

public class AddNumber extends Activity
{
    private EditText editTitle;
	private EditText editNumber;
	private Button saveButton;
	
	private String title;
	private String number;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addnumber);
		
		// Must run before the listener below is set, since it assigns saveButton and both edit
		// fields.
		initializeValues();
		
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				title = editTitle.getText().toString();
				number = editNumber.getText().toString();
				// Only the number is required; an empty title is saved as it is.
				if (number.length() == 0)
				{
					GuiUtils.showErrorDialog(AddNumber.this, getResources().getString(R.string.enter_phone));
				}
				else
				{
					TabWidget.callDatabase.open();
					long numberId = 0;
					Bundle b = getIntent().getExtras();
				
					if(b != null)
					{
						if(b.getString("my_namber") != null)
						{
							numberId = TabWidget.callDatabase.insertMyNumberToContact(title, number);
						}
						else
						{
							numberId = TabWidget.callDatabase.insertNumberToContact(title, number, 0);
						}
					}
					else
					{
						numberId = TabWidget.callDatabase.insertNumberToContact(title, number, 0);
					}
				
					TabWidget.callDatabase.close();				
					
					SharedPreferences pref = TabWidget.myself.getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
					// -1 is the default for a missing key, so the id is stored only when no
					// current number exists yet.
					if (pref.getInt("currentNumberId", -1) == -1)
					{
						pref.edit().putInt("currentNumberId", (int)numberId).commit();
					}
					if (b != null && b.getString("return_to") != null)
					{
						TabWidget.tabHost.setCurrentTab(3);
						AddNumber.this.finish();
						Keypad.phoneNumber.setText(getIntent().getExtras().getString("special_number"));
					}
					else
					{
						Intent i = new Intent(AddNumber.this, MAMyNumbers.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// MAMyNumbers opens either way; this branch also resets the shared
						// MyAccount flag.
						if (MyAccount.okClickedOnDialog)
						{
							MyAccount.okClickedOnDialog = false;
							AddNumber.this.startActivity(i);
						}
						else
						{
							AddNumber.this.startActivity(i);
						}
					}
				}
			}
		});
	}
	
	private void initializeValues()
	{
		editTitle = (EditText) findViewById(R.id.editTitle);
		editNumber = (EditText) findViewById(R.id.editNumber);
		saveButton = (Button) findViewById(R.id.buttonSave);
		
		Bundle b = getIntent().getExtras();
		if (b != null && b.getString("first_number") != null)
		{
			TextView tv = (TextView) findViewById(R.id.tvAddNumberText);
			tv.setText(getResources().getString(R.string.first_my_number));
		}
	}
	
}
