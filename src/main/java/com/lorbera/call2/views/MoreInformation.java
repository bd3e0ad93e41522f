package com.lorbera.call2.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;

/**
 * Gives textual information about the company and the application, options to
 * visit companys website as well as view company terms and conditions of use.
 * More information also contains option to share the APP.
 * 
 * 
 */
public class MoreInformation extends Activity implements View.OnClickListener {

	/**
	 * Represents call2 link
	 */
	public static final String CALL2_LINK = "https://www.phoneco.example";

	/**
	 * Represents call2 terms link
	 */
	public static final String CALL2_TERMS_LINK = "https://www.phoneco.example/terms.cfm";

	/**
	 * Intent
	 */
	private Intent intent;

	/**
	 * Button to read terms
	 */
	private Button termButton;

	/**
	 * Button to go to the website
	 */
	private Button visitButton;

	/**
	 * Button allows sharing the application
	 */
	private Button shareButton;

	/**
	 * Represents TextView about the application, including its version
	 */
	private TextView aboutCall2AppText;

	/**
	 * Represents TextView about the company
	 */
	private TextView aboutCall2Text;

	/**
	 * Represents TextView for recommended friends
	 */
	private TextView recommendFriends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreinformation);
		initializeValues();
		termButton.setOnClickListener(this);
		visitButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		String version;

		try {
			// The version name comes from the installed package. If the lookup fails, the fixed
			// "1.2.1" is shown instead.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "1.2.1";
			Log.v("CALL2", e.getMessage());
		}

		formatAboutCall2AppText(version);
		formatAboutCall2Text();
		formatRecommendFriendsText();
	}

	/**
	 * Initializes objects
	 */
	private void initializeValues() {
		termButton = (Button) findViewById(R.id.buttonRead);
		visitButton = (Button) findViewById(R.id.buttonVisit);
		shareButton = (Button) findViewById(R.id.buttonShare);
		aboutCall2AppText = (TextView) findViewById(R.id.aboutCall2App);
		aboutCall2Text = (TextView) findViewById(R.id.aboutCall2);
		recommendFriends = (TextView) findViewById(R.id.recommendFriends);
	}

	/**
	 * To top up the balance hyperlink is used. This method extracts account
	 * number from shared preferences and displays addCredit panel in web
	 * browser.
	 */
	private void addCredit() {
		String accountNumber = getSharedPreferences("Call 2 preferences", MODE_PRIVATE)
				.getString("account_number", "");
		String url = "https://www.phoneco.example/iphone/trans_choice.cfm?acc="
				+ accountNumber;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		menu.clear();
		inflater.inflate(R.menu.contextmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("ITEM", "Item: " + item.getItemId());

		switch (item.getItemId()) {

		case R.id.contextMenuText1:
			Intent callDialer = new Intent(this, TabWidget.class);
			callDialer.putExtra("menu_call", true);
			callDialer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(callDialer);

			break;
		case R.id.contextMenuText2:
			addCredit();
			break;
		}

		return true;
	}

	/**
	 * Creates about application text
	 * 
	 * @param versionName
	 *            Represents version name
	 */
	private void formatAboutCall2AppText(String versionName) {
		final String target = getResources().getString(
				R.string.more_info_about_call2_app_body);
		// Without LinkMovementMethod, anchors in the HTML are drawn but do not respond to taps.
		aboutCall2AppText.setMovementMethod(LinkMovementMethod.getInstance());
		aboutCall2AppText.setLinksClickable(true);
		// The resource is a format string. The version is put in before HTML parsing, so it
		// becomes part of the markup.
		aboutCall2AppText
				.setText(Html.fromHtml(String.format(target, versionName)));
	}

	/**
	 * Creates about company text
	 */
	private void formatAboutCall2Text() {
		final String target = getResources().getString(
				R.string.more_info_about_call2_body);
		aboutCall2Text.setMovementMethod(LinkMovementMethod.getInstance());
		aboutCall2Text.setLinksClickable(true);
		aboutCall2Text.setText(Html.fromHtml(target));
	}

	/**
	 * Creates recommend friends text
	 */
	private void formatRecommendFriendsText() {
		final String target = getResources().getString(
				R.string.more_info_recommend_friends_body);
		recommendFriends.setMovementMethod(LinkMovementMethod.getInstance());
		recommendFriends.setLinksClickable(true);
		recommendFriends.setText(Html.fromHtml(target));

	}

	@Override
	public void onClick(final View view) {
		// All three buttons share this listener and are told apart by view id. Other ids do
		// nothing.
		switch (view.getId()) {
		case R.id.buttonVisit:
			// The intent field is reused for each launch and only holds the most recent one.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CALL2_LINK));
			startActivity(intent);
			break;
		case R.id.buttonRead:
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(CALL2_TERMS_LINK));
			startActivity(intent);
			break;
		case R.id.buttonShare:
			showShareDialog();
			break;
		}
	}

	/**
	 * Shows share dialog
	 */
	public void showShareDialog() {
		Log.v(getClass().getSimpleName(), "Show Shared App dialog");

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.share_dialog_title));

		alert.setItems(R.array.share, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int item) {

				// Here getClass() is the anonymous listener class, so this log tag differs from
				// the one used in showShareDialog.
				Log.i(getClass().getSimpleName(), "item " + item + " selected.");

				// entries follow the order of R.array.share: e-mail, Facebook, Twitter
				switch (item) {
				case 0:
					intent = new Intent(MoreInformation.this,
							SendEmail.class);
					startActivity(intent);

					break;

				case 1:
					intent = new Intent(MoreInformation.this,
							FacebookShare.class);
					startActivity(intent);

					break;

				case 2:
					intent = new Intent(MoreInformation.this,
							TwitterShare.class);
					startActivity(intent);
					break;
				}
			}
		});

		Dialog dialog = alert.create();
		dialog.show();

		// Attributes changed after show() apply to the dialog already on screen, which moves it to
		// the bottom edge.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);
	}
}
