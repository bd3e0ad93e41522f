/*
 * Drives the More tab's screens under Robolectric: settings, information, FAQ, promotions and
 * feedback. Each test resets the phone through Host.phone(). It then reads the same "Call 2
 * preferences" file the screens write, so assertions check stored keys such as currencyspinner,
 * rates_sign and Balance. Currency changes are also checked against the server by logging in again
 * through DataRequest. Promotions are checked across an activity recreate while their background
 * load is held back.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.tabs.More;
import com.lorbera.call2.views.MoreFAQ;
import com.lorbera.call2.views.MoreInformation;
import com.lorbera.call2.views.MorePromotions;
import com.lorbera.call2.views.MoreSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

/** Settings, information, FAQ, promotions and feedback. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private SharedPreferences prefs;

	@Before
	public void phone() {
		Host.phone();
		prefs = Host.app().getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Starts the tab screen, switches to tab index 4 and returns the activity the More tab's
	 * ActivityGroup currently shows. Tests that need a login must store the account before calling
	 * this.
	 */
	private More more() {
		TabWidget tabs = Host.start();
		tabs.getTabHost().setCurrentTab(4);
		return (More) ((ActivityGroup) tabs.getLocalActivityManager().getActivity(tabs.getString(R.string.tab_More)))
				.getCurrentActivity();
	}

	@Test
	public void settingsAreRefusedWhenLoggedOff() {
		More more = more();
		more.findViewById(R.id.buttonSettings).performClick();
		// No account is stored here, so the settings button answers with the need-login dialog
		// instead of opening MoreSettings.
		assertEquals(more.getString(R.string.need_login_to_settings), Host.dialogMessage());
	}

	@Test
	public void settingsChangeTheCurrencyOnTheServerTheCreditWarningAndTheRecentsWarning() {
		String user = Host.storedAccount();
		more().findViewById(R.id.buttonSettings).performClick();
		MoreSettings settings = Host.next(MoreSettings.class);

		((Spinner) settings.findViewById(R.id.spinnerMoreSettings)).setSelection(1);
		// Selecting currency index 1 starts asynchronous work. The test waits until the stored
		// spinner index is 1 and the rates table holds 16 rows, then checks that the server
		// reports EUR, the euro sign is stored and the balance is 5.0.
		Host.waitFor(() -> prefs.getInt("currencyspinner", 0) == 1 && TabWidget.callDatabase.fetchRates().size() == 16);
		assertEquals("EUR", new DataRequest().login(user, "secret1").getM_Currency());
		assertEquals("\u20ac", prefs.getString("rates_sign", null));
		assertEquals(5.0f, prefs.getFloat("Balance", 0), 0.001);

		((Spinner) settings.findViewById(R.id.credit_warning_more_settings)).setSelection(2);
		Host.waitFor(() -> prefs.getInt("credit_warning", 0) == 2);
		((CheckBox) settings.findViewById(R.id.checkBox2MoreSettings)).setChecked(false);
		assertFalse(prefs.getBoolean("check2", true));
	}

	@Test
	public void aCurrencyTheServerRefusesIsNotKept() {
		String user = Host.storedAccount();
		More more = more();
		// Changes the server password from secret1 to other1 outside the screen, so the currency
		// request that follows is refused with "The old password is wrong".
		assertTrue(new DataRequest().updateSettings(prefs.getString("account_number", ""), "", "", "secret1", "other1"));
		more.findViewById(R.id.buttonSettings).performClick();
		MoreSettings settings = Host.next(MoreSettings.class);

		((Spinner) settings.findViewById(R.id.spinnerMoreSettings)).setSelection(1);
		AtomicBoolean done = new AtomicBoolean();
		// A marker task is queued on AsyncTask's serial executor, which runs tasks one at a time
		// in order. done therefore turns true only after the currency task queued before it has
		// finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		Host.waitFor(done::get);
		assertEquals("The old password is wrong", Host.dialogMessage());
		// The refused change leaves currencyspinner at 0 locally and GBP on the server.
		assertEquals(0, prefs.getInt("currencyspinner", 0));
		assertEquals("GBP", new DataRequest().login(user, "other1").getM_Currency());
	}

	@Test
	public void promotionsTurnedWhileLoadingShowTheirProgressThenTheirList() {
		Host.storedAccount();
		// PausedExecutorService holds every AsyncTask until runAll, so the load is still pending
		// when the activity is recreated.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<MorePromotions> promotions = Robolectric.buildActivity(MorePromotions.class).setup().recreate();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The showing progress dialog must belong to the recreated activity instance, which is
		// checked through the base context of the dialog's context.
		assertTrue(progress.isShowing() && ((ContextWrapper) progress.getContext()).getBaseContext() == promotions.get());

		background.runAll();
		// Runs the held load, then idles the main looper so its main-thread completion runs. The
		// dialog is then gone and the list holds two promotions.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertEquals(2, ((ListView) promotions.get().findViewById(R.id.mylist5)).getAdapter().getCount());
	}

	@Test
	public void informationFaqPromotionsAndFeedback() {
		Host.storedAccount();
		More more = more();
		more.findViewById(R.id.buttonInformation).performClick();
		MoreInformation information = Host.next(MoreInformation.class);
		// The about text must begin with the app name and version string.
		assertTrue(((TextView) information.findViewById(R.id.aboutCall2App)).getText().toString().startsWith("Call2 1.2.1"));

		more.findViewById(R.id.buttonFAQs).performClick();
		MoreFAQ faq = Host.next(MoreFAQ.class);
		assertEquals("https://www.phoneco.example/iphone/iphonefaq.cfm",
				shadowOf((WebView) faq.findViewById(R.id.webviewFAQs)).getLastLoadedUrl());

		more.findViewById(R.id.buttonPromotions).performClick();
		MorePromotions promotions = Host.next(MorePromotions.class);
		ListView list = (ListView) promotions.findViewById(R.id.mylist5);
		// The promotions adapter stays null until the load completes, hence the wait.
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		TextView from = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.promotionsFrom);
		assertEquals(" 2026-12-01", from.getText().toString());

		more.findViewById(R.id.buttonSendFeedback).performClick();
		// Feedback starts a chooser. The mail intent itself is its EXTRA_INTENT, typed
		// message/rfc822 and addressed to the feedback_email resource.
		Intent chooser = Host.nextStarted();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(more.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
