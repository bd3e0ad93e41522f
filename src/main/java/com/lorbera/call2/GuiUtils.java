/*
 * Gives the screens two static helpers: a cancelable alert with one OK button on the given
 * context, and a logger that writes every message under the "Call2" tag at error or information
 * level.
 */
package com.lorbera.call2;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialog and log helpers shared by the screens.
 */
public class GuiUtils {

	/**
	 * Shows an alert with the message and an OK button that closes it.
	 */
	public static void showErrorDialog(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setCancelable(true)
				.setPositiveButton(context.getString(R.string.message_ok), null).show();
	}

	/**
	 * Logs under the app's tag: level 3 and above as errors, lower levels as information.
	 */
	public static void Log(String msg, int level) {
		if (level >= 3) {
			// String.valueOf turns a null message into the text "null", so the log call always
			// gets a string.
			android.util.Log.e("Call2", String.valueOf(msg));
		} else {
			android.util.Log.i("Call2", String.valueOf(msg));
		}
	}
}
