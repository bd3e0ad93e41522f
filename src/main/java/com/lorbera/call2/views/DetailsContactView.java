/*
 * Shows one call's number, date, time, duration and cost. The details come either from intent
 * extras or from a recent-calls database row. When the number isn't stored as a contact, the
 * screen offers to create a new contact or add it to an existing one. The static
 * setCurrencyInSpinner is also called at sign-up to turn a country position into a currency index
 * in "Call 2 preferences"; each onResume uses that index to pick the symbol from valutes. The
 * options menu returns to TabWidget's call view or opens the add-credit page for the stored
 * account.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailsContactView extends Activity implements View.OnClickListener {

	private Button createNewContact;
	private Button addToExistingContact;
	private String number;
	private int recentId;
	/**
	 * Indexed by the stored "currencyspinner" value (0–6); setCurrencyInSpinner uses the same
	 * index for MoreSettings.sendItems, so both arrays must keep the same order.
	 */
	public static final String[] valutes = { "$", "€", "£", "$", "$", "Rs", "R" };
	private int currentValue;
	/**
	 * Cost text shown after the currency symbol; it is "0.00" when the source has no cost.
	 */
	private String tmpVal;


	public static void setCurrencyInSpinner(int country_position,
			SharedPreferences settings) {
		// Any position not listed keeps index 2, and position 225 gives 2 explicitly. For example,
		// position 12 gives 3 and 36 gives 4. These are indexes into the sign-up country list, so
		// reordering that list changes the mapping.
		int valut = 2;
		if (country_position == 226)
			valut = 0;
		else if (country_position == 13 || country_position == 25
				|| country_position == 70 || country_position == 71
				|| country_position == 199 || country_position == 147
				|| country_position == 98 || country_position == 120
				|| country_position == 77 || country_position == 170
				|| country_position == 101 || country_position == 80
				|| country_position == 194 || country_position == 54
				|| country_position == 128 || country_position == 193
				|| country_position == 65 || country_position == 137
				|| country_position == 185 || country_position == 230
				|| country_position == 4 || country_position == 139)
			valut = 1;
		else if (country_position == 225)
			valut = 2;
		else if (country_position == 12)
			valut = 3;
		else if (country_position == 36)
			valut = 4;
		else if (country_position == 94)
			valut = 5;
		else if (country_position == 197)
			valut = 6;
		// The index is stored before the server update, so it is kept locally even if the update
		// fails.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("currencyspinner", valut);
		editor.commit();

		// Index 2 is never sent to the server. The account number and password are read from the
		// same preferences, so they must already be committed; the password fills both password
		// arguments.
		if (valut != 2) {
			DataRequest req = new DataRequest();
			String accountNumber = settings.getString("account_number", "");
			String password = settings.getString("Password", "");
			if (!req.updateSettings(accountNumber,
					MoreSettings.sendItems[valut], "", password, password)) {
				Log.e("Update Settings", "Update settings failed");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recentdetailsknown);
		SharedPreferences prefs = getSharedPreferences(
				"Call 2 preferences", Context.MODE_PRIVATE);
		currentValue = prefs.getInt("currencyspinner", 0);

		//получаем переданные данные
		Bundle bndl = getIntent().getExtras();

		// Two entry modes: with "contact_top", every detail comes as an extra ("id", the date as
		// epoch milliseconds, "number", and the duration in seconds); otherwise "number_id"
		// selects a recent-calls row.
		if (bndl.getString("contact_top") != null) {
			recentId = Integer.parseInt(bndl.getString("id"));
			String date = bndl.getString("date");
			number = bndl.getString("number");
			String duration = bndl.getString("duration");
			
			//заносим данные
			TextView textNumber = (TextView) findViewById(R.id.RecentsNumber);
			textNumber.setText(number);
			TextView textDate = (TextView) findViewById(R.id.RecentsDate);
			Date dates = null;
			if(date != null) {
				// Only a date string longer than 5 characters is parsed as epoch milliseconds,
				// such as "1700000000000"; a shorter one leaves the date text as the layout set
				// it.
				if (date.length() > 5) {
					long d = Long.parseLong(date);
					dates = new Date(d);
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					textDate.setText(dateFormat.format(dates.getTime()));
				}
			} else {
				textDate.setText("");
			}
			TextView textTime = (TextView) findViewById(R.id.RecentsTime);
			if(date != null) {
				if (date.length() > 5) {
					DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
					textTime.setText(dateFormat.format(dates.getTime()));
				}
			} else {
				textTime.setText("");
			}
			TextView textDuration = (TextView) findViewById(R.id.RecentsDuration);
			if(duration != null) {
				// Splits whole seconds into minutes and seconds: 125 gives 2 and 5, shown as "2m
				// 5s".
				int second = Integer.parseInt(duration);
				int min = second / 60;
				second = second % 60;
				textDuration.setText(String.format("%dm %ds", min, second));
			} else {
				textDuration.setText("duration");
			}
			tmpVal = "0.00";			
		} else {
			// The cursor supplies the number, date, duration and cost columns of that row.
			recentId = Integer.parseInt(bndl.getString("number_id"));

			//получаем данные из БД
			TabWidget.callDatabase.open(); 
			Cursor c = TabWidget.callDatabase.getRecentCallDataCursor(recentId);
			TabWidget.callDatabase.close();
			
			//извлекаем и заносим их
			number = c.getString(c.getColumnIndex("number"));
			String date = c.getString(c.getColumnIndex("date"));
			String duration = c.getString(c.getColumnIndex("duration"));
			String cost = c.getString(c.getColumnIndex("cost"));
						
			TextView textNumber = (TextView) findViewById(R.id.RecentsNumber);
			textNumber.setText(number);
			
			TextView textDate = (TextView) findViewById(R.id.RecentsDate);			
			if(date != null) {
				long d = Long.parseLong(date);
				Date dates = new Date(d);
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				textDate.setText(dateFormat.format(dates.getTime()));				
			} else {
				textDate.setText("00/00/0000");
			}
			
			TextView textTime = (TextView) findViewById(R.id.RecentsTime);
			if(date != null) {
				long d = Long.parseLong(date);
				Date dates = new Date(d);
				DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				textTime.setText(dateFormat.format(dates.getTime()));
			} else {
				textTime.setText("00:00:00");
			}
			// Closed once the number, date, duration and cost strings have been copied out.
			c.close();
			TextView textDuration = (TextView) findViewById(R.id.RecentsDuration);
			if(duration != null) {
				int second = Integer.parseInt(duration);
				int min = second / 60;
				second = second % 60;
				textDuration.setText(String.format("%dm %ds", min, second));
			} else {
				textDuration.setText("0m 0s");
			}
			// The stored cost is shown exactly as saved, after the currency symbol.
			if(cost != null) {
				tmpVal = cost;
			} else {
				tmpVal = "0.00"; 
			}
		}

		//if number in contacts
		TabWidget.callDatabase.open();
		int known = TabWidget.callDatabase.findContactNumber(number);
		TabWidget.callDatabase.close();
		
		// The add buttons appear only when the caller didn't pass "no_adding", the number isn't
		// found among contacts (0), and the number is non-empty; otherwise they keep their layout
		// visibility and get no listener.
		if (bndl.getString("no_adding") == null && known == 0 && number.length() > 0) {
			createNewContact = (Button) findViewById(R.id.CreateNewContact);
			createNewContact.setVisibility(View.VISIBLE);
			createNewContact.setOnClickListener(this);

			addToExistingContact = (Button) findViewById(R.id.AddToExistingContact);
			addToExistingContact.setOnClickListener(this);
			addToExistingContact.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent i;
		switch (id) {
		case R.id.CreateNewContact: {
			//запускаем интент
			i = new Intent(DetailsContactView.this, CreateContact.class);
			//заносим данные
			i.putExtra("number", number);
			i.putExtra("from", "call_logs");
			// NO_HISTORY keeps the contact screen out of the back stack once the user leaves it.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
			startActivity(i);
		}
			break;
		case R.id.AddToExistingContact: {
			//запускаем интент
			i = new Intent(DetailsContactView.this, AllContacts.class);
			//заносим данные
			i.putExtra("number", number);
			i.putExtra("from", "call_logs");
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
			startActivity(i);
		}
		break;
		}
	}

	@Override
	protected void onResume() {
		// The index is re-read on every resume, so a currency changed on another screen shows on
		// return; for example, index 1 and "1.25" display "€1.25".
		currentValue = getSharedPreferences("Call 2 preferences",
				Context.MODE_PRIVATE).getInt("currencyspinner", 0);
		TextView textCost = (TextView) findViewById(R.id.RecentsCost);
		textCost.setText(valutes[currentValue] + tmpVal);
		super.onResume();
	}

	private void addCredit() {
		SharedPreferences prefs = getSharedPreferences(
				"Call 2 preferences", Context.MODE_PRIVATE);
		String accountNumber = prefs.getString("account_number", "");
		// The stored account number is appended to the query; it is empty when no account has been
		// saved.
		String addCreditUrl = "https://www.voipapp.example/iphone/trans_choice.cfm?acc="
				+ accountNumber;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addCreditUrl));
		startActivity(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu is cleared and inflated again each time it is shown, so items don't pile up.
		menu.clear();
		inflater.inflate(R.menu.contextmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("ITEM", "Item: " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.contextMenuText1: {
			Intent intent = new Intent(this, TabWidget.class);
			intent.putExtra("menu_call", true);
			
			// CLEAR_TOP brings an existing TabWidget forward and removes the activities above it;
			// the "menu_call" extra is set for TabWidget to read.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
			break;
		case R.id.contextMenuText2:
			addCredit();
			break;
		}
		return true;
	}

}
