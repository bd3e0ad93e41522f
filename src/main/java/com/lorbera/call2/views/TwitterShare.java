package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.StaticData;
import com.lorbera.call2.core.TabWidget;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterShare extends Activity implements View.OnClickListener {

	private EditText etTweet;
	private Button btnSend, btnLogout;
	private TextView tvCounter;
	private static UpdateStatusAsyncTask mUpdateStatusAsyncTask;
	private static HandleCallbackAsyncTask mHandleCallbackAsyncTask;
	/**
	 * Only the counter uses this limit; sendTweet posts the text as typed, whatever its length.
	 */
	private final int maxLength = 140;
	/**
	 * Null means the client must be rebuilt. AskOAuthAuthenticationURL fills it with consumer
	 * credentials only, and sendTweet fills it with the saved access token. Any existing instance
	 * is reused.
	 */
	private static Twitter mTwitter = null;
	/**
	 * Set when the login page is requested and read back when the callback verifier is exchanged.
	 */
	private static RequestToken mRequestToken;
	/**
	 * Holds the text length here at first, but the watcher later stores the remaining count in it.
	 */
	private int messageLength;
	private static AskOAuthAuthenticationURL mAskOAuthAuthenticationURL;


	//This method is called when twitter auth is finished 
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Only the callback prefix given to getOAuthRequestToken starts the token exchange.
		if (uri != null && uri.toString().startsWith("myapp://twitt")) {
			mHandleCallbackAsyncTask = new HandleCallbackAsyncTask();
			mHandleCallbackAsyncTask.execute(uri);
		}
	}

	//determine if user is authorized on twitter
	private boolean isAuthorized() {
		String savedToken = StaticData.getTokenPref(this);
		// Both the token and its secret must be saved for the user to count as authorized.
		if (savedToken!=null&&StaticData.getSecretTokenPref(this)!=null)
			return true;
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_send);
		initializeValues();
		etTweet.setText(getResources().getString(R.string.share_twitter_message));
		messageLength = etTweet.length();
		// For example, a 100-character default message makes the counter show 40.
		int leftLength = maxLength - messageLength;
		tvCounter.setText(leftLength+"");

		etTweet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text longer than 140 characters shows "0", not a negative number; 150 characters
				// would give -10, which is clamped.
				if((maxLength - s.length())>=0)
				{
					messageLength = maxLength - s.length();
					tvCounter.setText(messageLength+"");
				}
				else {
					tvCounter.setText("0");
				}


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {


			}

			@Override
			public void afterTextChanged(Editable s) {


			}
		});

		btnLogout.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	private void initializeValues(){
		etTweet = (EditText) findViewById(R.id.etSendTweet);
		btnSend = (Button) findViewById(R.id.btnSendTweet);
		btnLogout = (Button) findViewById(R.id.btnLogout);
		tvCounter = (TextView) findViewById(R.id.tvCounter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogout:
			//log out from twitter (clear status and finish current activity)
			mTwitter = null;
			// With the tokens gone, isAuthorized fails, so the next send starts OAuth again.
			StaticData.clearTokens(TwitterShare.this);
			finish();
			break;
		case R.id.btnSendTweet:
			sharePostOnTwitter();
			break;
		default:
			break;
		}
	}

	//send a status update, or report why it could not be sent
	private String sendTweet() {

		if (isAuthorized()) {
			try {

				// The client is built once and cached in the static field until logout sets it to
				// null.
				if(mTwitter==null){
					ConfigurationBuilder cb = new ConfigurationBuilder();
					cb.setDebugEnabled(true)
					.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
					.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
					.setOAuthAccessToken(StaticData.getTokenPref(TwitterShare.this))
					.setOAuthAccessTokenSecret(
							StaticData.getSecretTokenPref(TwitterShare.this));
					Configuration conf = cb.build();
					mTwitter = (new TwitterFactory(conf)).getInstance();
				}
				String message = etTweet.getText().toString();
				// An empty box returns before any request to Twitter is made.
				if(message == null ||  message.length() == 0){
					return "no_message";
				}
				StatusUpdate status = new StatusUpdate(message);
				if (status != null) {
					mTwitter.updateStatus(status);
					return "sent";
				}	
			} catch (TwitterException e) {
				e.printStackTrace();
				return "not_sent";
			}
		} 
		// Each result string is matched exactly by UpdateStatusAsyncTask.onPostExecute.
		return "not_authorized";
	}

	//send an update status request
	public void sharePostOnTwitter() {
		mUpdateStatusAsyncTask = new UpdateStatusAsyncTask();
		mUpdateStatusAsyncTask.execute();
	}

	//send an update status request if connected or ask for authentication
	private class UpdateStatusAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return sendTweet();

		}

		@Override
		protected void onPostExecute(String result) {
			if(result.equals("sent")){
				Toast.makeText(TwitterShare.this, getString(R.string.share_tweet_success) , Toast.LENGTH_SHORT).show();
				// CLEAR_TOP removes any activities above an existing TabWidget in the task and
				// brings it forward.
				Intent intent = new Intent(TwitterShare.this, TabWidget.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
			}
			else if(result.equals("not_authorized")){
				// The tweet is not posted here; after the browser redirect,
				// HandleCallbackAsyncTask posts it.
				mAskOAuthAuthenticationURL = new AskOAuthAuthenticationURL();
				mAskOAuthAuthenticationURL.execute();
			}
			else if(result.equals("no_message"))
			{
				Toast.makeText(TwitterShare.this, getString(R.string.share_empty_message) , Toast.LENGTH_SHORT).show();
			}
			else if(result.equals("not_sent")){
				Toast.makeText(TwitterShare.this, getString(R.string.not_added) , Toast.LENGTH_LONG).show();
			}
		}
	}

	//if status was sent shows a toast, if not shows an error message
	private class HandleCallbackAsyncTask extends AsyncTask<Uri, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Uri... uri) {
			// The verifier comes from the query of the callback URI that onNewIntent passed in.
			String oauthVerifier = uri[0]
					.getQueryParameter("oauth_verifier");
			AccessToken accessToken;
			try {
				accessToken = mTwitter.getOAuthAccessToken(mRequestToken,
						oauthVerifier);
				// The tokens are saved first so that isAuthorized passes in the check below.
				StaticData.saveTokenAndTokenSecretInPreferences(
						TwitterShare.this, accessToken.getToken(),
						accessToken.getTokenSecret());

				// Posts the box's current text; any result other than "sent" leads to the failure
				// toast.
				if ((isAuthorized()) && (sendTweet()).equals("sent")) {
					return true;
				}
			} catch (Exception e) {
				e.getStackTrace();
				GuiUtils.Log(e.getMessage(), 3);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			if(result){
				Toast.makeText(TwitterShare.this, getString(R.string.share_tweet_success) , Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(TwitterShare.this, TabWidget.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
			}
			else Toast.makeText(TwitterShare.this, getString(R.string.share_tweet_fail) , Toast.LENGTH_LONG).show();
		}

	}

	//requests an OAuth token and opens the authentication page
	private class AskOAuthAuthenticationURL extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			// This replaces the shared client with one that has no access token, ready for the
			// request-token step.
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
			.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
			Configuration conf = cb.build();
			mTwitter = (new TwitterFactory(conf)).getInstance();
			try {
				// The callback URL must match the prefix checked in onNewIntent for the redirect
				// to be handled.
				mRequestToken = mTwitter.getOAuthRequestToken("myapp://twitt");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mRequestToken
						.getAuthenticationURL()));
				startActivity(intent);
			} catch (TwitterException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// without a request token there is no login page to open
			if (!result)
				Toast.makeText(TwitterShare.this, getString(R.string.share_tweet_fail) , Toast.LENGTH_LONG).show();
		}

	}




}
