/*
 * Shows an offline screen with a button that places a phone call to a fixed number. If a DTMF
 * identifier was saved in the shared preferences by a successful login, it appears in the account
 * number view, its layout is made visible, and the registration hint is hidden.
 */
package com.lorbera.call2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NoInternet extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nointernet);
		Button requestBtn = (Button) findViewById(R.id.no_internet_request_callback);
		requestBtn.setOnClickListener(this);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"Call 2 preferences", MODE_PRIVATE);

		String dtmfIdentifier = sharedPreferences.getString("dtmfidentifier",
				"");
		// The empty default means no login has stored an identifier, so the layout stays as
		// defined in XML.
		if (dtmfIdentifier.length() > 0) {

			TextView txtView = (TextView) findViewById(R.id.no_internet_account_number);
			txtView.setText(dtmfIdentifier);
			findViewById(R.id.no_internet_layout).setVisibility(View.VISIBLE);
			TextView registerView = (TextView) findViewById(R.id.no_internet_register);
			registerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.no_internet_request_callback:
			// ACTION_CALL dials at once without a confirmation step and needs the CALL_PHONE
			// permission.
			intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:+441632960000"));
			startActivity(intent);
			break;
		}

	}

}
