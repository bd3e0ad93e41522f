/*
 * Menu screen whose five buttons each open another screen from the host activity, except feedback,
 * which opens an email chooser. Settings opens only when TabWidget.isLogged is true; otherwise an
 * error dialog is shown.
 */
package com.lorbera.call2.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.views.MoreFAQ;
import com.lorbera.call2.views.MoreInformation;
import com.lorbera.call2.views.MorePromotions;
import com.lorbera.call2.views.MoreSettings;

public class More extends Activity implements View.OnClickListener {

	private Button settingsButton;

	private Button informationButton;
	private Button FAQButton;
	private Button promotionsButton;
	private Button sendFeedButton;

	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more);

		initializeValues();

		settingsButton.setOnClickListener(this);
		informationButton.setOnClickListener(this);
		FAQButton.setOnClickListener(this);
		promotionsButton.setOnClickListener(this);
		sendFeedButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears TabWidget.needBack each time this screen returns to the front, as Contacts does.
		TabWidget.needBack = false;
	}

	private void initializeValues() {
		settingsButton = (Button) findViewById(R.id.buttonSettings);
		informationButton = (Button) findViewById(R.id.buttonInformation);
		FAQButton = (Button) findViewById(R.id.buttonFAQs);
		promotionsButton = (Button) findViewById(R.id.buttonPromotions);
		sendFeedButton = (Button) findViewById(R.id.buttonSendFeedback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSettings:
			// The login flag is read at click time, so logging in elsewhere enables Settings
			// without recreating this screen.
			if (TabWidget.isLogged) {
				intent = new Intent(getParent(), MoreSettings.class);
				startActivity(intent);
			} else {
				GuiUtils.showErrorDialog(getParent(),
						getString(R.string.need_login_to_settings));
			}
			break;

		case R.id.buttonInformation:
			intent = new Intent(getParent(), MoreInformation.class);
			startActivity(intent);
			break;

		case R.id.buttonFAQs:
			intent = new Intent(getParent(), MoreFAQ.class);
			startActivity(intent);
			break;

		case R.id.buttonPromotions:
			intent = new Intent(getParent(), MorePromotions.class);
			startActivity(intent);
			break;

		case R.id.buttonSendFeedback:
			intent = new Intent(Intent.ACTION_SEND);
			// message/rfc822 marks the content as an email so the chooser offers apps that handle
			// it; the recipient and subject come from string resources.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources()
					.getString(R.string.feedback_email) });
			intent.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.feedback_subject));

			startActivity(Intent.createChooser(intent, getResources()
					.getString(R.string.email_chooser_title)));
			break;
		}
	}

	/**
	 * Plain holder of three strings with no methods.
	 */
	class Country {
		String name;
		String code;
		String iso;
	}
}
