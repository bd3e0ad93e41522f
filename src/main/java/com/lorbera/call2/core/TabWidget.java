/*
 * Builds the five tabs and publishes this activity, its TabHost, the shared database and login
 * flags through static fields that other screens read and change. onCreate and onNewIntent both
 * pass the incoming intent to openKeypad, so a keypad or tel-link request works whether the
 * activity is new or already running. A tel-link request made while logged out opens Login with
 * the same extra instead of the keypad.
 */
package com.lorbera.call2.core;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.lorbera.call2.Login;
import com.lorbera.call2.R;
import com.lorbera.call2.tabgroups.ContactsGroupActivity;
import com.lorbera.call2.tabgroups.MoreGroupActivity;
import com.lorbera.call2.tabgroups.MyAccountGroupActivity;
import com.lorbera.call2.tabgroups.RecentsGroupActivity;
import com.lorbera.call2.tabs.Keypad;

/**
 * The tab screen: My Account, Recents, Contacts, Keypad (index 3) and More.
 */
public class TabWidget extends TabActivity {
	/**
	 * Not assigned in this class; Keypad reads it to look up own numbers and store recent calls.
	 */
	public static MyDatabase callDatabase;
	public static TabWidget myself;
	public static TabHost tabHost;
	/**
	 * Read by openKeypad and by Keypad.callToNumber before any call is placed.
	 */
	public static boolean isLogged;
	/** Set when a call waits for a login; MyAccount goes back to the keypad after it. */
	public static boolean needBack;
	public static int saveId;

	public Resources res;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabwidget);
		myself = this;
		res = getResources();
		tabHost = getTabHost();

		// The order of the tabs fixes their indexes: 0 is My Account, where Keypad sends a
		// logged-out user, and 3 is the keypad.
		addTab(R.string.tab_myAccount, MyAccountGroupActivity.class);
		addTab(R.string.tab_Recents, RecentsGroupActivity.class);
		addTab(R.string.tab_Contacts, ContactsGroupActivity.class);
		addTab(R.string.tab_Keypad, Keypad.class);
		addTab(R.string.tab_More, MoreGroupActivity.class);

		openKeypad(getIntent());
	}

	private void addTab(int label, Class<?> content) {
		String tag = res.getString(label);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag)
				.setContent(new Intent(this, content)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent instead of the one that
		// created the activity.
		setIntent(intent);
		openKeypad(intent);
	}

	/**
	 * "menu_call" opens the keypad; "start from keypadKlass" (a tel: link) also puts the number
	 * Call2CallNumber stored in it, once the user is logged in.
	 */
	private void openKeypad(Intent intent) {
		if (intent.hasExtra("start from keypadKlass")) {
			if (!isLogged) {
				startActivity(new Intent(this, Login.class).putExtra("start from keypadKlass", true));
				return;
			}
			// The keypad tab is selected first so that Keypad.phoneNumber is set before it is
			// filled.
			tabHost.setCurrentTab(3);
			SharedPreferences preferences = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
			if (preferences.contains("call_number")) {
				Keypad.phoneNumber.setText(preferences.getString("call_number", ""));
				// The stored number is removed once it is used, so a later keypad request does not
				// fill it in again.
				preferences.edit().remove("call_number").commit();
			}
		} else if (intent.hasExtra("menu_call")) {
			tabHost.setCurrentTab(3);
		}
	}

	/**
	 * Both helpers work through myself, so they need onCreate to have run.
	 */
	public static void showTabs() {
		myself.getTabWidget().setVisibility(View.VISIBLE);
	}

	public static void hideTabs() {
		myself.getTabWidget().setVisibility(View.GONE);
	}
}
