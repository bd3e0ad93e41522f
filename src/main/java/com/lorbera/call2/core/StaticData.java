/*
 * Reads and writes the Twitter access token and its secret under fixed keys in the private "Call 2
 * preferences" file, the same file other screens use for their settings. The getters return null
 * when a key is missing.
 */
package com.lorbera.call2.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Twitter access token and its secret in the preferences.
 */
public class StaticData {
	private static final String PREFERENCES = "Call 2 preferences";
	private static final String TOKEN = "twitter_token";
	private static final String TOKEN_SECRET = "twitter_token_secret";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** @return the stored access token, or null when none is stored */
	public static String getTokenPref(Context context) {
		return preferences(context).getString(TOKEN, null);
	}

	/** @return the stored access token secret, or null when none is stored */
	public static String getSecretTokenPref(Context context) {
		return preferences(context).getString(TOKEN_SECRET, null);
	}

	public static void saveTokenAndTokenSecretInPreferences(Context context, String token, String secret) {
		// Both keys go into one edit with a synchronous commit, so a reader never sees a new token
		// next to an old secret.
		preferences(context).edit().putString(TOKEN, token).putString(TOKEN_SECRET, secret).commit();
	}

	public static void clearTokens(Context context) {
		preferences(context).edit().remove(TOKEN).remove(TOKEN_SECRET).commit();
	}
}
