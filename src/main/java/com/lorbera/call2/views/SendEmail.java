/*
 * Collects a sender name, friend name and friend email, reads the account number and affiliate
 * code from private preferences, and sends a referral email in the background through
 * DataRequest.sendToFriend. The tabs are hidden while this screen is open and shown again on the
 * back key or after a successful send. On success the static EMAIL_SENT flag is set and the
 * activity finishes; on failure an error dialog is shown and the form stays open.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;

import java.text.MessageFormat;

public class SendEmail extends Activity implements View.OnClickListener{

	private SharedPreferences preferences;
	private EditText etMyName, etFriendEmail, etFriendName;
	private Button sendButton;
	private String accountNumber, myName, friendName, friendEmail, affiliateCode, error;
	private ProgressDialog dialog;
	/**
	 * Set to true only in onPostExecute after a successful send; nothing here resets it to false.
	 */
	public static boolean EMAIL_SENT = false;
	public static boolean EMAIL_CANCEL_PRESSED = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_email);
		initializeValues();

		sendButton.setOnClickListener(this);
		// Hidden tabs are restored by onKeyDown on the back key or by onPostExecute on success.
		TabWidget.hideTabs(); 
	}


	private void initializeValues(){
		preferences = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
		sendButton = (Button) findViewById(R.id.buttonSend);
		etMyName = (EditText) findViewById(R.id.editEmailMyName);
		etFriendName = (EditText) findViewById(R.id.editEmailFriendName);
		etFriendEmail = (EditText) findViewById(R.id.editEmailFriendEmail);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSend:

			// The form fields are read into the member fields only when both preference keys
			// exist.
			if(preferences.contains("account_number") && preferences.contains("affiliate_code")){
				accountNumber = preferences.getString("account_number", null);
				myName = etMyName.getText().toString();
				friendName = etFriendName.getText().toString();
				friendEmail = etFriendEmail.getText().toString();
				affiliateCode = preferences.getString("affiliate_code", null);
			}
			else GuiUtils.showErrorDialog(SendEmail.this, getResources().getString(R.string.message_wrong)); 
			// The task starts only when all five values are non-empty; for example, an empty
			// friend name makes this condition false and the click does nothing further.
			if(accountNumber == null || affiliateCode == null) GuiUtils.showErrorDialog(SendEmail.this, getResources().getString(R.string.message_fill));
			else if(accountNumber.length() != 0 && myName.length() != 0 && friendName.length() != 0 && friendEmail.length() != 0 && affiliateCode.length() != 0) {

				// The indeterminate dialog stays up until onPostExecute dismisses it, in either
				// outcome.
				dialog = ProgressDialog.show(SendEmail.this, "", getResources().getString(R.string.sending_email), true);
				new AsyncSendEmailTask().execute();
			}
			break;

		default:
			break;
		}
	}

	class AsyncSendEmailTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread and reads the fields that onClick filled before execute was
			// called.
			String customMessage = formattedMessage(myName, affiliateCode);

			DataRequest data = new DataRequest();
			if(data != null){
				boolean sent = data.sendToFriend(accountNumber, friendName, friendEmail, customMessage);
				if(sent){
					return true;
				}else {
					// Stored for onPostExecute, which shows it in the error dialog.
					error = getResources().getString(R.string.message_no_internet_connection);
				}
			}
			// onProgressUpdate is empty, so this call has no visible effect.
			publishProgress(0);
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if(result){
				EMAIL_SENT = true;
				Log.i(getClass().getName(), getResources().getString(R.string.email_was_sent));
				TabWidget.showTabs(); 
				finish();
			}
			else GuiUtils.showErrorDialog(SendEmail.this, error);
		}
	}

	private String formattedMessage(String myName, String affiliateCode) {
		// MessageFormat puts myName in place of {0} and affiliateCode in place of {1} in the
		// resource text; apostrophes there follow MessageFormat quoting rules.
		return MessageFormat.format(getResources().getString(R.string.share_email_message), myName, affiliateCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The tabs are restored before the default back handling closes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			TabWidget.showTabs();
		}
		return super.onKeyDown(keyCode, event);
	}
}
