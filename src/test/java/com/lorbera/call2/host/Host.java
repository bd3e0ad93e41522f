package com.lorbera.call2.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lorbera.call2.StartingScreen;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Call2ApiStandIn;
import standin.OAuthStandIns;
import standin.PhoneProviderStandIn;

/**
 * Plays the host's part for the app under Robolectric: the stand-ins of stubs/ running and
 * registered, the phone's SIM number, and the starting of each activity the app asks for.
 */
public class Host {
	/**
	 * Set as the SIM's line-1 number in phone and sent as the account's phone number by
	 * newAccount.
	 */
	public static final String OWN_NUMBER = "+447700900123";
	public static final Call2ApiStandIn API;
	public static final OAuthStandIns OAUTH;
	private static int accounts;
	/**
	 * One controller per activity class, the one next built last; deliver needs it to reach the
	 * running activity, and a later next for the same class replaces it.
	 */
	private static final Map<Class<?>, ActivityController<?>> controllers = new HashMap<Class<?>, ActivityController<?>>();

	static {
		// Port 0 lets the system pick a free loopback port; a failure here surfaces as an
		// ExceptionInInitializerError the first time Host is used.
		try {
			API = new Call2ApiStandIn(0);
			OAUTH = new OAuthStandIns();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Set only after the server is bound, since address reads the port it actually got.
		System.setProperty("call2.soapAddress", API.address());
		OAUTH.install();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The phone: contacts provider, call log and SIM number. The call-state update threads that
	 * an earlier test's starting screens left waiting end first, so none acts on this test's call.
	 */
	public static void phone() {
		// Joins every live thread whose class is nested in StartingScreen (its name begins with
		// StartingScreen$), so this blocks until each such thread has ended.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(StartingScreen.class.getName() + "$")) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Robolectric.setupContentProvider(PhoneProviderStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PhoneProviderStandIn.class, CallLog.AUTHORITY);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(OWN_NUMBER);
	}

	/** A contact in the phone's address book, as another app would have saved it. */
	public static void phoneContact(String name, String number, int type) {
		// Follows the contacts provider's layout: an empty raw contact first, whose id (the last
		// segment of the returned URI) links the data rows; the same ContentValues is reused, so
		// the phone row also carries the display name, and its MIMETYPE replaces the name row's.
		android.net.Uri raw = app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getLastPathSegment());
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
		app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/** A new account on the API stand-in; answers its user name (the password is "secret1"). */
	public static String newAccount() {
		String user = "user" + (++accounts) + "@mail.example";
		assertTrue(new DataRequest().createNewAccount(user, "secret1", OWN_NUMBER, "", "02:00:00:00:00:00"));
		return user;
	}

	/** A returning user: an account whose login the app stored on an earlier start. */
	public static String storedAccount() {
		String user = newAccount();
		// Logs in once through DataRequest to learn the account number, then writes the three
		// keys; commit writes synchronously, so they are stored before the app starts.
		app().getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE).edit().putString("Username", user)
				.putString("Password", "secret1")
				.putString("account_number", new DataRequest().login(user, "secret1").getM_AccountNumber()).commit();
		return user;
	}

	/** Runs the main thread and the app's background tasks until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is wall time. The condition is checked after each main-looper idle, so
		// results that background threads posted run before the check. The 20 ms sleep lets those
		// threads progress between rounds, and the assertion fails the test once 15 seconds have
		// passed.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Waits for the app to ask for the activity, then starts it as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> type) {
		// The one-element array lets the lambda hand out the intent it found; starts of other
		// activities met on the way are taken off the queue and dropped.
		Intent[] intent = new Intent[1];
		waitFor(() -> {
			Intent started = nextStarted();
			while (started != null && !type.getName().equals(started.getComponent().getClassName())) {
				started = nextStarted();
			}
			intent[0] = started;
			return started != null;
		});
		// setup drives the activity through create, start, post-create and resume until it is
		// visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent[0]).setup();
		controllers.put(type, controller);
		T activity = controller.get();
		// Runs what the activity posted to the main thread while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the app from its launcher entry and follows it to the tab screen, its start-up tasks done. */
	public static TabWidget start() {
		// The starting screen's controller is not kept, so deliver cannot reach it.
		Robolectric.buildActivity(StartingScreen.class).setup();
		TabWidget tabs = next(TabWidget.class);
		// A marker task on AsyncTask's serial executor runs only after every task queued before
		// it, so once done is set, the app's serial AsyncTasks started so far have finished. The
		// idle after it runs the results they posted to the main thread.
		java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	/** Hands the next intent the app sent to the activity already running, as singleTop would. */
	public static void deliver(Class<? extends Activity> type) {
		Intent[] intent = new Intent[1];
		// Each round takes one recorded start; one for another activity is dropped and the wait
		// goes on.
		waitFor(() -> (intent[0] = nextStarted()) != null && type.getName().equals(intent[0].getComponent().getClassName()));
		deliver(type, intent[0]);
	}

	/** Hands the intent to the activity already running, as a singleTask activity gets it. */
	public static void deliver(Class<? extends Activity> type, Intent intent) {
		// A type that next never started has no controller, so this throws NullPointerException.
		controllers.get(type).newIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the browser: opens the page and answers where it redirects to. */
	public static Intent browse(Intent view) throws java.io.IOException {
		// Redirects are not followed so that the Location header can be read; getHeaderField is
		// what sends the request.
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(view.getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		page.disconnect();
		return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(location));
	}

	/** Types into the activity's text field. */
	public static void type(Activity activity, int id, String text) {
		((android.widget.TextView) activity.findViewById(id)).setText(text);
	}

	/** Waits until the app shows a dialog other than a progress dialog and answers its message. */
	public static String dialogMessage() {
		waitFor(() -> {
			// ProgressDialog is an AlertDialog subclass, so it has to be excluded by type; only a
			// dialog still showing counts.
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
		});
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = shadowOf(dialog).getMessage();
		// Dismissed so that the next call waits for a new dialog instead of finding this one still
		// showing.
		dialog.dismiss();
		return message == null ? null : message.toString();
	}

	/** Writes a PNG of what the activity shows to target/screens. */
	public static void screenshot(Activity activity, String name) {
		View view = activity.getWindow().getDecorView();
		// Measured and laid out at a fixed 480 by 800, so every PNG has that size whatever screen
		// the test runs with.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The quality argument is ignored for PNG, which is lossless.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		assertNotNull(bitmap);
	}
}
