package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;

/**
 * Represents screen textual about answers on questions which frequently occurs
 * in process of using the application.
 * 
 * 
 */
public class MoreFAQ extends Activity {

	/**
	 * View that displays a web page
	 */
	private WebView faqWebView;

	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morefaq);
		initializeValues();
		// The page opens inside this activity's WebView, not in an external browser.
		faqWebView.loadUrl("https://www.phoneco.example/iphone/iphonefaq.cfm");
	}

	/**
	 * Initializes objects
	 */
	private void initializeValues() {
		faqWebView = (WebView) findViewById(R.id.webviewFAQs);
	}

	/**
	 * To top up the balance hyperlink is used. This method extracts account
	 * number from shared preferences and displays addCredit panel in web
	 * browser.
	 */
	private void addCredit() {
		String accountNumber = getSharedPreferences("Call 2 preferences", MODE_PRIVATE)
				.getString("account_number", "");
		// An unsaved account number leaves the "acc" parameter empty.
		String url = "https://www.phoneco.example/iphone/trans_choice.cfm?acc="
				+ accountNumber;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Initialize the contents of the Activity's standard options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Without this clear, each showing of the menu would add the items again.
		menu.clear();
		inflater.inflate(R.menu.contextmenu, menu);
		return true;
	}

	/**
	 * Called when an options menu item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("ITEM", "Item: " + item.getItemId());

		switch (item.getItemId()) {
		case R.id.contextMenuText1:
			Intent i = new Intent(this, TabWidget.class);
			i.putExtra("menu_call", true);
			// CLEAR_TOP finishes anything above an existing TabWidget. The "menu_call" extra tells
			// it the request came from this menu.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(i);
			break;
		case R.id.contextMenuText2:
			addCredit();
			break;
		}

		// Every item is reported as handled, even unknown ids.
		return true;
	}
}
