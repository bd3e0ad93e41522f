/*
 * Drives the account tab, which shows either a login panel or, once signed in, the account's
 * balance, affiliate code and links to the account screens. The static TabWidget.isLogged flag
 * chooses the panel in refreshView. Login runs in AsyncLogInTask, which on success stores the
 * account data in shared preferences. AsyncRefreshTask then reads the account number from those
 * preferences, fetches the balance into the field and the "Balance" key, and updateBallance
 * formats it. The activity, the two tasks and the dialog callbacks all share the prefs, balance,
 * accountNumber and dialog fields.
 */
package com.lorbera.call2.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.StartingScreen;
import com.lorbera.call2.Utils;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.model.AccountBalanceResult;
import com.lorbera.call2.model.LoginResult;
import com.lorbera.call2.views.AddNumber;
import com.lorbera.call2.views.CreateAccount;
import com.lorbera.call2.views.DetailsContactView;
import com.lorbera.call2.views.MAMyDetails;
import com.lorbera.call2.views.MAMyNumbers;
import com.lorbera.call2.views.MARates;

public class MyAccount extends Activity implements View.OnClickListener {

	private Button createAccountButton;
	private Button forgottenPasswordButton;
	private Button addCreditButton;
	private Button myDetailsButton;
	private Button myNumberButton;
	private Button checkRatesButton;
	private ImageButton refreshButton;
	private Button signOutButton;
	private Button loginButton;

	private EditText mLogin;
	private EditText mPswd;
	private TextView tvBalance;
	private TextView tvAffiliateCode;

	/**
	 * Copied from the "account_number" preference and sent by both the balance request and the
	 * add-credit page address; it stays empty until a login has stored it.
	 */
	private String accountNumber;
	private String affiliateCode;
	/**
	 * Holds the last fetched balance; it is written from the refresh task's background thread and
	 * read by updateBallance on the UI thread.
	 */
	private double balance;
	private Intent i;
	/**
	 * Set to the current instance in initializeValues, so other code can reach autoLogin through
	 * it.
	 */
	public static MyAccount self;

	/**
	 * Reset to false each time the views are bound, and set to true only when OK is pressed in the
	 * no-default-number dialog.
	 */
	public static boolean okClickedOnDialog;

	private SharedPreferences prefs;

	/**
	 * Shared by login and manual refresh; whichever task finishes dismisses it, so it is checked
	 * for null before use.
	 */
	private ProgressDialog dialog;
	
	private View mLoggedLayout;
	private View mUnLoggedLayout;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// initializeValues must run right after the layout is set, because it also loads prefs,
		// which the next lines read.
		setContentView(R.layout.myaccount);

		//Init values
		initializeValues();

		//Gets account credentials
		affiliateCode = prefs.getString("affiliate_code", "");
		tvAffiliateCode.setText(" " + affiliateCode);	
		// When already logged in, initializeValues has started a balance refresh through
		// refreshView, so the task below is a second one.
		accountNumber = prefs.getString("account_number", "");	

		//Gets balance remotely in separate thread
		AsyncRefreshTask asyncExecute = new AsyncRefreshTask();
		asyncExecute.execute(new String [] {});
		
		//Loads balance locally
		updateBallance();

	}

	/**
	 * Prefers the stored float "Balance" and otherwise keeps the current field value. It picks the
	 * currency symbol by the "currencyspinner" index into DetailsContactView.valutes, then formats
	 * the symbol and the amount with the balance string resource.
	 */
	private void updateBallance() {

		if(prefs.contains("Balance")){
			balance = prefs.getFloat("Balance", 0);
		}

		// Sign is tested on the decimal text: for example -2.5 becomes "-2.5", so the formatted
		// text is wrapped in parentheses. -0.0 also matches, because its text starts with "-".
		if (String.valueOf(balance).startsWith("-")) {
			tvBalance.setText(String.format("(" + TabWidget.myself.res.getString(R.string.balance) + ")",
					DetailsContactView.valutes[prefs.getInt(
							"currencyspinner", 0)], balance ));

		} else {
			tvBalance.setText(String.format(TabWidget.myself.res.getString(R.string.balance),
					DetailsContactView.valutes[prefs.getInt(
							"currencyspinner", 0)], balance ));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-inflating the layout drops the old views, so every view reference and listener must
		// be bound again before the text and balance are set.
		setContentView(R.layout.myaccount);
		initializeValues();
		affiliateCode = prefs.getString("affiliate_code", "");
		tvAffiliateCode.setText(affiliateCode);
		accountNumber = prefs.getString("account_number", "");
		AsyncRefreshTask asyncExecute = new AsyncRefreshTask();
		asyncExecute.execute(new String[] {});
		updateBallance();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * This method identifies the Button which has been clicked.
	 * 
	 * According to this the appropriate action is performed
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLogin:
			//Button Login from the login panel
			String login = mLogin.getText().toString();
			String password = mPswd.getText().toString();
			login(login, password);
			break;
		case R.id.buttonForgottenPassword:
			//Button Forgotten password, it starts browser to direct user to forgot password page
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
					.getString(R.string.forgotten_password)));
			startActivity(i);
			break;
		case R.id.buttonCreateAccountLogin:
			//Button Create account
			i = new Intent(this, CreateAccount.class);
			startActivity(i);
			break;
		case R.id.buttonAddCreditMyAccount:
			//Button Add credit - it opens the site in the browser
			String addCreditPage = "https://www.voip-provider.example/iphone/trans_choice.cfm?acc="
				+ accountNumber;	
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(addCreditPage));
			startActivity(i);
			break;
		case R.id.buttonMyNumberSettings:
			//Button My Numbers settings
			i = new Intent(getParent(), MAMyNumbers.class);
			startActivity(i);
			break;
		case R.id.buttonMyDetails:
			//Button my details
			i = new Intent(getParent(), MAMyDetails.class);
			startActivity(i);

			break;
		case R.id.buttonCheckRates:
			//Button check rates
			
			if (isMyNumberSet()) {
				String number = getNumber();
				i = new Intent(getParent(), MARates.class);
				i.putExtra("currentNumber", number);
				startActivity(i);
				// Set to 1 here and reset to 0 in onResume.
				TabWidget.saveId = 1;

			} else {
				showInformationDialog();
			}

			break;
		case R.id.buttonRefresh:
			//Button Refresh to update the balance			
			dialog = ProgressDialog.show(getParent(),
					"", getResources().getString(R.string.message_updating_balance),
					true);
			
			AsyncRefreshTask asyncExecute = new AsyncRefreshTask();
			asyncExecute.execute(new String[] {});
			break;
		case R.id.buttonSignOut:
			//Button sign out - removes the stored password and shows the login panel
			SharedPreferences.Editor editor = prefs.edit();
			// Only the password is removed; the username stays, so initUnloggedView can refill the
			// login field.
			editor.remove("Password");
			editor.commit();
			TabWidget.isLogged = false;
			refreshView();
		// Sign-out has no break and falls into the empty default, so nothing more runs.
		default:

		}

	}

	/**
	 * Logs the user in with the given credentials
	 * 
	 * @param userName login 
	 * @param password password
	 */
	private void login (String userName ,String password){

		//First of all we check if there is any connection
		if(Utils.isConnection(this)) {

			// Empty fields show an error dialog and no request or progress dialog is started.
			if (userName.length() == 0 || password.length() == 0) {
				GuiUtils.showErrorDialog(getParent(),
						getResources().getString(R.string.message_enter_username_password));
			} else {

				dialog = ProgressDialog.show(getParent(),
						"", getResources().getString(R.string.message_loggin_in),
						true);
				
				// Start login
				AsyncLogInTask asyncLogin = new AsyncLogInTask();
				asyncLogin.execute(new String[] { userName, password }); 
				
			}
		} else {
			Toast.makeText(getParent(),
					getResources().getString(R.string.message_no_internet_connection),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Override onResume method
	 * 
	 * Set correct flag for saveId and refresh the displayed view and balance
	 */
	@Override
	protected void onResume() {
		// Coming back to this tab resets the flag that check rates sets to 1, then redraws the
		// panel for the current login state.
		TabWidget.saveId = 0;
		
		refreshView();
		updateBallance();
		super.onResume();
	}
	

	/**
	 * This class performs logging in asynchronously
	 *
	 */
	private class AsyncLogInTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Set only when the server returns no login result; onPostExecute treats null and empty
		 * alike.
		 */
		private String error;

		/**
		 * In the background performs logging in user remotely.
		 */
		@Override
		protected Integer doInBackground(String... params) {

			DataRequest data = new DataRequest();
			LoginResult userLoggedInfo = data.login(params[0], params[1]);

			if (userLoggedInfo != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Username", params[0]);
				editor.putString("Password", params[1]);
				editor.putString("affiliate_code", userLoggedInfo
						.getM_AffiliateCode());
				editor.putString("account_number", userLoggedInfo
						.getM_AccountNumber());
				editor
				.putString("currency", userLoggedInfo
						.getM_Currency());
				editor
				.putString("dtmfidentifier", userLoggedInfo
						.getM_DTMFIdentifier());
				// The preferences are saved before refreshView runs in onPostExecute, because it
				// reads the affiliate code and account number back from them.
				editor.commit();
				GuiUtils.Log("username" + params[0]
						+ ", affiliate code "
						+ userLoggedInfo.getM_AffiliateCode()
						+ ",account number "
						+ userLoggedInfo.getM_AccountNumber() + " currency "
						+ userLoggedInfo.getM_Currency(), 0);

				// Both imports run on the background thread, before the task reports success.
				StartingScreen.addContactsFromPhone(MyAccount.this);
				StartingScreen.addANumber(MyAccount.this, MyAccount.this);
				return 1;
			} else {
				error = getResources().getString(R.string.message_incorrect_username_password);
				publishProgress(0);
			}
			return 0;
		}

		/**
		 * This method is executed after login is completed
		 */
		@Override
		protected void onPostExecute(Integer result) {

			if (dialog != null) 
				dialog.dismiss();		
			
			Log.i("Login", "The dialog was closed");

			//Gets flag from doInBackground
			//If result has value 1 it means that user logged in;
			//otherwise presents error to user
			
			if (result == 1) {
				TabWidget.isLogged = true;	
				// When another tab asked for the login, the view is refreshed and tab 3 is
				// selected, and the final refreshView below is skipped.
				if(TabWidget.needBack) {
					TabWidget.needBack = false;
					refreshView();
					TabWidget.myself.getTabHost().setCurrentTab(3);
					return;
				} 
			} else {
				//Checks the error and presents it to the user
				TabWidget.isLogged = false;
				if (error != null){
					if (error.length() > 0) {
						GuiUtils.showErrorDialog(getParent(), error);
					} else {
						GuiUtils.showErrorDialog(getParent(), 
								getResources().getString(R.string.message_something_wrong));				
					}
				} else {
					GuiUtils.showErrorDialog(getParent(), 
							getResources().getString(R.string.message_something_wrong));
				}
			}

			//Refresh view after logging in
			refreshView();
		}

	}

	/**
	 * The method uses credentials stored, to authorize user when he is 
	 * logging in from the other tabs
	 * 
	 * @param userName login 
	 * @param password password
	 */
	public void autoLogin (String userName ,String password){
		// Fills the username field so it shows after the login, then takes the same checks and
		// task as a manual login.
		mLogin.setText(userName);
		login(userName, password);
	}

	/**
	 * Init values that are used later in the code
	 * 
	 * Some of them are general, some are for the unlogged view and some
	 * for the logged in view
	 *  
	 */
	private void initializeValues() {

		self = this;
		//general
		tvBalance = (TextView) findViewById(R.id.Balance);
		tvAffiliateCode = (TextView) findViewById(R.id.AffiliateCode);
		myNumberButton = (Button) findViewById(R.id.buttonMyNumberSettings);
		myDetailsButton = (Button) findViewById(R.id.buttonMyDetails);
		addCreditButton = (Button) findViewById(R.id.buttonAddCreditMyAccount);
		checkRatesButton = (Button) findViewById(R.id.buttonCheckRates);
		refreshButton = (ImageButton) findViewById(R.id.buttonRefresh);
		signOutButton = (Button) findViewById(R.id.buttonSignOut);
		// Loaded here because every later step, including initUnloggedView and refreshView, reads
		// these preferences.
		prefs = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
		okClickedOnDialog = false;
		
		//Logged view
		mLoggedLayout = findViewById(R.id.logged_layout); 
		
		//Unlogged view
		mUnLoggedLayout = findViewById(R.id.login_layout);
		
		myNumberButton.setOnClickListener(this);
		myDetailsButton.setOnClickListener(this);
		addCreditButton.setOnClickListener(this);
		checkRatesButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		signOutButton.setOnClickListener(this);
		
		//init unlogged view and refresh view
		initUnloggedView();
		// Runs last, once both panels and all their fields are bound, because it uses mPswd and
		// tvAffiliateCode.
		refreshView();
	}
	
	/**
	 * Initialize unlogged view
	 */
	private void initUnloggedView() {
		createAccountButton = (Button) findViewById(R.id.buttonCreateAccountLogin);
		loginButton = (Button) findViewById(R.id.buttonLogin);
		forgottenPasswordButton = (Button) findViewById(R.id.buttonForgottenPassword);		
		mLogin = (EditText) findViewById(R.id.username);
		mPswd = (EditText) findViewById(R.id.password);

		createAccountButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		forgottenPasswordButton.setOnClickListener(this);

		WifiManager wifiMan = (WifiManager) this
		.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// The Wi-Fi MAC address is rewritten to the "MACAdress" key each time the views are bound.
		String mac = wifiInf.getMacAddress();
		prefs = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("MACAdress", mac);
		editor.commit();
		// A username kept from an earlier login or sign-out is prefilled.
		if (prefs.contains("Username"))
			mLogin.setText((prefs.getString("Username", "")));
	}

	/**
	 * This method is responsible for refreshing the main 
	 * view after getting back from another view
	 * 
	 * It must appear automatically the logged or unlogged
	 * account view
	 */
	private void refreshView() {
		if (TabWidget.isLogged) {
			mLoggedLayout.setVisibility(View.VISIBLE);
			mUnLoggedLayout.setVisibility(View.GONE);
			// The password field is cleared whenever the logged-in panel is shown, so the typed
			// password does not remain in the view.
			mPswd.setText("");
			affiliateCode = prefs.getString("affiliate_code", "");
			tvAffiliateCode.setText(" " + affiliateCode);
			accountNumber = prefs.getString("account_number", "");
			// Each switch to the logged-in panel also starts a balance fetch for the account
			// number just read.
			AsyncRefreshTask asyncExecute = new AsyncRefreshTask();
			asyncExecute.execute(new String[] {});
		} else {
			mLoggedLayout.setVisibility(View.GONE);
			mUnLoggedLayout.setVisibility(View.VISIBLE);
		}
		mLoggedLayout.invalidate();
		mUnLoggedLayout.invalidate();
	}
	
	
	/**
	 * Checks if there is selected default phone number
	 * 
	 * @return true if it is set, otherwise false
	 */
	private boolean isMyNumberSet() {
		return prefs.contains("currentNumberId");
	}

	/**
	 * Show dialog with the information that there is no
	 * any default number set up
	 */
	private void showInformationDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder
		.setMessage(getResources().getString(R.string.message_unable_rates))
		.setCancelable(true)
		.setPositiveButton(getResources().getString(R.string.message_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Other code can read this flag to learn that the user chose to add a number from
				// this dialog.
				okClickedOnDialog = true;
				Intent i = new Intent(getParent(), AddNumber.class);
				// With NO_HISTORY, the add-number screen is not kept on the back stack once the
				// user leaves it.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.putExtra("first_number", "yes");
				i.putExtra("my_namber", "yes");
				startActivity(i);
			}
		})
		.setNegativeButton(getResources().getString(R.string.message_cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Gets phone number that is currently used by default
	 * @return number chosen
	 */
	private String getNumber() {
		// Without a stored "currentNumberId", database row id 0 is looked up.
		int id = 0;
		String currentNumber = "";

		if (prefs.contains("currentNumberId"))
			id = prefs.getInt("currentNumberId", 0);
		// The database is opened just for this lookup and closed straight after.
		TabWidget.callDatabase.open();
		currentNumber = TabWidget.callDatabase.getMyNumbersNumber(id);
		TabWidget.callDatabase.close();
		return currentNumber;
	}

	/**
	 * This class performs asynchronously getting the balance
	 *
	 */
	public class AsyncRefreshTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {
			DataRequest data = new DataRequest();
			AccountBalanceResult balanceData = data.checkBalance(accountNumber);

			
			if (balanceData != null) {

				double balanceNumber = balanceData.getM_Balance();
				balance = balanceNumber;
				prefs = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// The balance is stored as a float, so it is read back in float precision; for
				// example, 0.1 comes back as about 0.10000000149.
				editor.putFloat("Balance", (float) balanceNumber);
				editor.commit();
			} 

			publishProgress(0);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Redraws from the stored value, then closes any progress dialog left by login or
			// manual refresh.
			updateBallance();

			if (dialog != null) {				
				dialog.dismiss();
			}
		}

	}

}
