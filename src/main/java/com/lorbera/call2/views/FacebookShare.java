/*
 * Lets the user edit a share message and post it to their Facebook feed through the Graph API,
 * using a plain HttpURLConnection. The access token is kept under its own key in the shared "Call
 * 2 preferences" file. Send either posts at once or starts the browser login, and the redirect
 * from that login is handled in onNewIntent. The post runs in an AsyncTask, and its result decides
 * between a failure toast and closing this screen in favour of the tab screen.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class FacebookShare extends Activity implements View.OnClickListener {

	/** Where the login dialog and the Graph API are; settings so that a stand-in can answer. */
	private static final String DIALOG_URL = System.getProperty("facebook.dialogURL", "https://www.facebook.com");
	private static final String GRAPH_URL = System.getProperty("facebook.graphURL", "https://graph.facebook.com");
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * onNewIntent accepts only data that starts with this, and the login address sends it as the
	 * redirect_uri.
	 */
	private static final String CALLBACK = "myapp://facebook";
	private static final String TOKEN = "facebook_token";

	private EditText etMessage;
	private Button btnSend, btnLogout;
	private SharedPreferences preferences;

	//This method is called when the facebook login dialog comes back with the token
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith(CALLBACK)) {
			// The token comes in the fragment: myapp://facebook#access_token=...&expires_in=...
			String token = Uri.parse("?" + uri.getEncodedFragment()).getQueryParameter("access_token");
			if (token == null) {
				Toast.makeText(this, getString(R.string.message_facebook_cancelled), Toast.LENGTH_LONG).show();
				return;
			}
			// The token is committed before posting because the task reads it back from
			// preferences.
			preferences.edit().putString(TOKEN, token).commit();
			Toast.makeText(this, getString(R.string.facebook_view_login_success), Toast.LENGTH_SHORT).show();
			// Posts the field's current text, so edits made before the login are kept.
			new PostMessageAsyncTask().execute(etMessage.getText().toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_view);
		preferences = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
		etMessage = (EditText) findViewById(R.id.facebook_view_message);
		btnSend = (Button) findViewById(R.id.facebook_view_send);
		btnLogout = (Button) findViewById(R.id.facebook_view_logout);
		etMessage.setText(getString(R.string.share_facebook_message));
		btnSend.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.facebook_view_logout:
			//log out from facebook (forget the token and finish current activity)
			preferences.edit().remove(TOKEN).commit();
			finish();
			break;
		case R.id.facebook_view_send:
			String message = etMessage.getText().toString();
			// An empty message is never sent; only a toast is shown.
			if (message.length() == 0) {
				Toast.makeText(this, getString(R.string.share_empty_message), Toast.LENGTH_SHORT).show();
			} else if (preferences.contains(TOKEN)) {
				new PostMessageAsyncTask().execute(message);
			} else {
				// not logged in: the login dialog comes back to onNewIntent with the token
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DIALOG_URL + "/dialog/oauth?client_id=" + APP_ID
						+ "&redirect_uri=" + Uri.encode(CALLBACK) + "&response_type=token&scope=publish_actions")));
			}
			break;
		}
	}

	//posts the message to the user's feed; true when the feed answers with the new post's id
	private class PostMessageAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... message) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(GRAPH_URL + "/me/feed").openConnection();
				// setDoOutput makes the request a POST whose body is the form-encoded message and
				// token.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				// Both values are URL-encoded in UTF-8, so spaces or an "&" in the message do not
				// break the form.
				out.write(("message=" + URLEncoder.encode(message[0], "UTF-8") + "&access_token="
						+ URLEncoder.encode(preferences.getString(TOKEN, ""), "UTF-8")).getBytes("UTF-8"));
				out.close();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = connection.getInputStream();
					// The "\\A" delimiter makes the Scanner return the whole answer as one token.
					String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					in.close();
					// Success needs an "id" key in the answer; a 200 answer without one counts as
					// a failure but keeps the token.
					return answer.contains("\"id\"");
				}
				// a token the feed refuses is forgotten, so the next try logs in again
				preferences.edit().remove(TOKEN).commit();
			} catch (Exception e) {
				// Any exception is logged at error level and gives false, and the token is kept.
				GuiUtils.Log(e.getMessage(), 3);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(FacebookShare.this, getString(R.string.share_facebook_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(FacebookShare.this, TabWidget.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing tab screen to the front and closes
				// the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(FacebookShare.this, getString(R.string.message_facebook_failed), Toast.LENGTH_LONG).show();
			}
		}
	}
}
