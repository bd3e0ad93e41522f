/*
 * Launch screen that prepares the app and then hands off to TabWidget. onCreate creates the shared
 * database and registers a call-state listener. If a username and password are stored,
 * AsyncLogInTask logs in off the UI thread and saves the returned account details to preferences;
 * otherwise it goes straight to AsyncContact. AsyncContact imports the device contacts and the
 * phone's own line number into the database, then starts TabWidget, passing on the keypad flag. On
 * each return to the idle call state, a worker thread refreshes the stored balance and the
 * recent-call row that matches Keypad.refNumber.
 */
package com.lorbera.call2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.MyDatabase;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.model.AccountBalanceResult;
import com.lorbera.call2.model.LoginResult;
import com.lorbera.call2.model.TableCallRecord;
import com.lorbera.call2.tabs.Keypad;

import java.util.ArrayList;
import java.util.Date;

public class StartingScreen extends Activity {
	//setting variables
	private String login;
	private String password;
	private String error;

	//global variables
	public static String accountNumber;
	/**
	 * Static reference to the current instance, set in onCreate; AsyncContact passes it to
	 * addANumber as the activity that manages the cursor.
	 */
	private static StartingScreen myself;
	private SharedPreferences preferences;
	private Bundle extras;
	/**
	 * True only when the launch intent carries the "start from keypadKlass" extra;
	 * AsyncContact.onPostExecute forwards it to TabWidget.
	 */
	private boolean callFromCall2;
	private Intent intent;
	
	// data's of user;
	private LoginResult userLoggedInfo;
	
	private ListenToPhoneState listener;
	
	private TextView tvLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starting_screen);
		myself=this;
		// Created before any task starts, because addContactsFromPhone and addANumber do nothing
		// while callDatabase is null.
		TabWidget.callDatabase = new MyDatabase(getApplicationContext());
		tvLogin=(TextView)findViewById(R.id.tvLoggingIn);
		// Only sets the status text; AsyncLogInTask checks the connection again before logging in.
		if(!isConnection()){
			tvLogin.setText(getResources().getString(R.string.starting_screen_check_connect));
		}else{
			tvLogin.setText("");
		}
		callFromCall2 = false;
		preferences = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
		//get info data from main activity
		extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("start from keypadKlass")) {
				callFromCall2 = true;
			}
		}

		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		      listener = new ListenToPhoneState(); 
		      // Registered here and removed in onDestroy with LISTEN_NONE; each change of call
		      // state reaches stateName through onCallStateChanged.
		      telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		      
		// Login is attempted only when both keys exist; a successful login writes both keys back
		// along with the account details.
		if (preferences.contains("Username") && preferences.contains("Password")) {
			login = preferences.getString("Username", "");
			password = preferences.getString("Password", "");
			tvLogin.setText(getResources().getString(R.string.logging_in));
			//run a new connection in background
			new AsyncLogInTask().execute(login, password);
		} else {
			//set status logged off and load contacts
			TabWidget.isLogged = false;
			login = "";
			password = "";
			// Without stored credentials no network is needed, so the contact import starts at
			// once.
			loadContacts();
		}
	}

	@Override
	protected void onDestroy() {
		// The call-state listener goes with the screen that registered it.
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Check if Internet is available
	 * 
	 * @return boolean
	 */
	public boolean isConnection() {
		ConnectivityManager connectivityMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityMgr.getActiveNetworkInfo();

		// Only checks that an active network is reported, not that it is connected.
		return activeNetworkInfo != null;
	}

	private void showWarningDialog(Context context,
			String warningMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getResources().getString(R.string.starting_screen_warning));
		builder.setMessage(warningMessage)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.message_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

									// The dialog cannot be cancelled, so this button is the only
									// way out, and it leads to NoInternet instead of TabWidget.
									intent = new Intent(StartingScreen.this, NoInternet.class);
									StartingScreen.this.startActivity(intent);
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 * Add first number for operator
	 */
	public static void addANumber(Context context, Activity myself) {
		// Stores the device's own line number only when the user-number table is empty and the
		// number starts with "+"; for example "+4712345678" is inserted as "default number", while
		// a number without "+" is only logged.
		TelephonyManager tm = (TelephonyManager) myself
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String userNumber = tm.getLine1Number();
			// if number does't exist in database creating it, and set it as
			// current
			if (TabWidget.callDatabase != null) {
				TabWidget.callDatabase.open();
				Cursor numberCursor = TabWidget.callDatabase
						.fetchUserNumbers();
				myself.startManagingCursor(numberCursor);
				// checking if the first number exist
				if (numberCursor.getCount() == 0 && userNumber != null) {
					// overwise add the new number to DB
					if (userNumber.length() > 0 && userNumber.startsWith("+")) {
						long numberId = TabWidget.callDatabase
								.insertMyNumberToContact("default number",
										userNumber);
						// check if user not have any selected current
						// number
						SharedPreferences pref = myself
								.getSharedPreferences("Call 2 preferences",
										Activity.MODE_PRIVATE);
						// -1 means no current number has been chosen, so an existing selection is
						// never overwritten; "oldNumber" is likewise written only if it is absent.
						if (pref.getInt("currentNumberId", -1) == -1) {
							pref.edit()
									.putInt("currentNumberId",
											(int) numberId).commit();
							String number = TabWidget.callDatabase
									.getMyNumbersNumber((int) numberId);

							if (!pref.contains("oldNumber")) {
								SharedPreferences.Editor editor;

								editor = pref.edit();
								editor.putString("oldNumber", number);
								editor.commit();
							}
						}
					} else {
						Log.i(myself.getClass().getSimpleName(),
								"Phone number not exist");
					}
				}
				TabWidget.callDatabase.close();
			}
		}
	}

	/*
	 * Add all contacts from device to DB
	 */
	public static void addContactsFromPhone(Context context) {
		long lDateTime = new Date().getTime();

		Log.e("Updating Contacts", "Updating Contacts");
		if (TabWidget.callDatabase != null) {
			// clearDatabase is called before open, and the import list below is then built from
			// scratch out of the phone contacts.
			TabWidget.callDatabase.clearDatabase();

			TabWidget.callDatabase.open();
			Cursor cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { Phone.NUMBER, Phone.DISPLAY_NAME,
							Phone.TYPE }, null, null, null);
			int num = cursor.getColumnIndex(Phone.NUMBER);
			int dis = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			int typ = cursor.getColumnIndex(Phone.TYPE);
			int pos;
			ArrayList<importContactsData> listContact = new ArrayList<importContactsData>();
			importContactsData tmpImportData;
			String phoneType;
			int contactListId;

			while (cursor.moveToNext()) {
				tmpImportData = new importContactsData();

				tmpImportData.firstName = cursor.getString(dis);
				int type = cursor.getInt(typ);
				// Splits the display name at the first space, so "Anna Maria Berg" gives firstName
				// "Anna" and lastName "Maria Berg"; a name with no space gets an empty lastName.
				pos = tmpImportData.firstName.indexOf(" ");
				if (pos >= 0) {
					tmpImportData.lastName = tmpImportData.firstName.substring(
							pos + 1, tmpImportData.firstName.length());
					tmpImportData.firstName = tmpImportData.firstName
							.substring(0, pos);
				}
				if (tmpImportData.lastName == null) {
					tmpImportData.lastName = "";
				}

				// Every type other than mobile and work, custom ones included, is stored as "Home".
				if (type == Phone.TYPE_MOBILE) {
					phoneType = "Mobile";
				} else if (type == Phone.TYPE_WORK) {
					phoneType = "Work";
				} else {
					phoneType = "Home";
				}

				contactListId = -1;

				// if the contact is already in the list add the number to it,
				// else create a new contact (skips doubled contacts)
				for (int i = 0; i < listContact.size(); i++) {
					if (listContact.get(i).equals(tmpImportData)) {
						contactListId = i;
						break;
					}
				}

				if (contactListId == -1) {
					listContact.add(tmpImportData);

					// updatedNumber and callType are appended together, so the same index pairs
					// each number with its type.
					tmpImportData.updatedNumber.add(cursor.getString(num));
					tmpImportData.callType.add(phoneType);
				} else {
					tmpImportData = listContact.get(contactListId);

					tmpImportData.updatedNumber.add(cursor.getString(num));
					tmpImportData.callType.add(phoneType);
				}
			}

			cursor.close();
			TabWidget.callDatabase.importContact(listContact);

			TabWidget.callDatabase.close();

			long lDateTime2 = new Date().getTime();

			Log.e("TIME", "Time loading " + (lDateTime2 - lDateTime));
		}

	}

	private void loadContacts(){
		tvLogin.setText(getResources().getString(R.string.message_initialize_data));
		new AsyncContact().execute("");
	}
	
	/**
	 * Task of connecting to server and get log in information
	 * 
	 * 
	 */
	class AsyncLogInTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// Returns "no_register" when offline or when both credentials are empty, "success"
			// after saving the login data, and the localized no-connection text when login returns
			// null; if params[0] is null the result stays "".
			String status = "";
				if (!isConnection()) {
					
					status = "no_register";
					
				}else
				if (params[0] != null) {
					DataRequest data = new DataRequest();
					if(login.length()==0&&password.length()==0){
						status = "no_register";	
					}else{
						userLoggedInfo = data.login(login, password);

						if (userLoggedInfo != null) {
							// Kept in a static field only; the update thread in ListenToPhoneState
							// reads the "account_number" preference instead.
							accountNumber = userLoggedInfo.getM_AccountNumber();
							SharedPreferences.Editor editor = preferences.edit();
							// setting information
							editor.putString("Username", login);
							editor.putString("affiliate_code",
									userLoggedInfo.getM_AffiliateCode());
							editor.putString("Password", password);
							editor.putString("currency",
									userLoggedInfo.getM_Currency());
							editor.putString("dtmfidentifier",
									userLoggedInfo.getM_DTMFIdentifier());
							editor.commit();
							status = "success";
						} else {
							error = getResources()
									.getString(
											R.string.message_no_internet_connection);
							status = error;
						}
					}
				}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// The localized error text reaches the dialog only if it equals one of these literals;
			// any other result except "success", including "", takes the not-logged-in branch and
			// still loads contacts.
			if (result == null || result.equals("No internet connection") || result.equals("Internet connection is not available")) {
				showWarningDialog(StartingScreen.this,
						getResources().getString(R.string.message_no_internet_connection));
			} else {
				if (result.equals("success")) {
					TabWidget.isLogged = true;
					loadContacts();
				} else {
					//no register
					TabWidget.isLogged = false;
					loadContacts();
				}
			}
		}
	} 
	
	
	/**
	 * Runs the contact import before addANumber, and only then opens TabWidget, so the database is
	 * filled before the tabs start.
	 */
	private class AsyncContact extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			addContactsFromPhone(StartingScreen.this);
			addANumber(StartingScreen.this,myself);
			return null;
		}

		@Override
		protected void onPostExecute(String ret) {
			if (callFromCall2) {
				intent = new Intent(StartingScreen.this, TabWidget.class);
				intent.putExtra("start from keypadKlass", true);
				StartingScreen.this.startActivity(intent);
			} else {
				intent = new Intent(StartingScreen.this, TabWidget.class);
				StartingScreen.this.startActivity(intent);
			}
		}

	}

	/**
	 * One imported contact with parallel lists of numbers and phone types; idContact is not set
	 * anywhere here.
	 */
	public static class importContactsData {
		public String firstName;
		public String lastName;
		public ArrayList<String> updatedNumber = new ArrayList<String>();
		public ArrayList<String> callType = new ArrayList<String>();
		public long idContact;

		@Override
		public boolean equals(Object o) {
			importContactsData tmp = (importContactsData) o;

			// Equality depends only on firstName and lastName, and it assumes o is an
			// importContactsData.
			return (firstName.equals(tmp.firstName) && lastName
					.equals(tmp.lastName));
		}
	}
	
	private class ListenToPhoneState extends PhoneStateListener { 
	      
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// stateName is called here for the log text, but it also starts the idle-state update
			// thread.
			Log.e("telephony-example", "State changed: " + stateName(state, incomingNumber) + " number " + incomingNumber); 
	     
		}
	      
		public String stateName(int state, final String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i("", "IDLE");
					// after a call ends, wait a moment and then update the last call record and the balance
	        		Thread thread=new Thread() {

						@Override
						public void run() {
							try {
								synchronized (this) {
									// Waits two seconds on the thread's own monitor so the call
									// record can be fetched; an interrupt only shortens the wait,
									// because the update runs in finally.
									wait(2000L);
								}
							} catch (InterruptedException e){
								// go on with the update
							}finally{
								// A non-empty reference means a call placed from Keypad is still
								// waiting for its server record.
								if(Keypad.refNumber.length()>0){
									DataRequest req=new DataRequest();
									Date dateStart=new Date();
									// getYear counts from 1900 and getMonth from 0, hence the
									// +1900 and +1; the parts are not zero-padded, and the upper
									// bound "3000-1-1" leaves the range open-ended.
									String from=(dateStart.getYear()+1900)+"-"+(dateStart.getMonth()+1)+"-"+(dateStart.getDate());
									
									SharedPreferences share=TabWidget.myself.getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE);
									
									String account=share.getString("account_number","");
									
									ArrayList<TableCallRecord> list=req.getCallRecords(account, from, "3000-1-1", 1);
									
									if(list!=null){
										for(TableCallRecord l: list){
											Log.i("Lista","call ref: "+l.getM_CallReference()+" Started: "+l.getM_CallStarted()
													+" Cost: "+l.getM_CallCost()+" Anumber: "+l.getM_ANumber()
													+" Bnumber: "+l.getM_BNumber()+" Duration: "+l.getM_Duration()+" : "+incomingNumber);
										}

										DataRequest data = new DataRequest();
										AccountBalanceResult balanceData = data.checkBalance(account);

										//if no error happen set balance to prefernces
										if (balanceData != null) {
											double balanceNumber = balanceData
													.getM_Balance();
											// Reassigns the activity's preferences field from this
											// worker thread.
											preferences = getSharedPreferences("Call 2 preferences",
													MODE_PRIVATE);
											SharedPreferences.Editor editor = preferences.edit();
											editor.putFloat("Balance",
													(float) balanceNumber);
											editor.commit();
										}
										// Only the first returned record is compared; on a match,
										// the recent-call row lastRecentId gets its duration and
										// cost, and both Keypad fields are reset so the next idle
										// state skips the update.
										if(!list.isEmpty() && Keypad.refNumber.equals(list.get(0).getM_CallReference())){

											TabWidget.callDatabase.open();
											TabWidget.callDatabase.updateRefNumber(Integer.toString(Keypad.lastRecentId), list.get(0).getM_Duration(), Double.toString(list.get(0).getM_CallCost()));
											Log.i("Database", "Don't close database");
											Keypad.refNumber="";
											Keypad.lastRecentId=0;

										}
									}
								}
							}
						}
		        	};
		        	thread.start();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.i("", "RINGING");
					return "Ringing";
				case TelephonyManager.CALL_STATE_OFFHOOK:
					return "Off hook";
			}
	        // Ringing and off hook return their names; idle, after starting the thread, and any
	        // unknown state return the number as text.
	        return Integer.toString(state);
		} 
	}
	
}
