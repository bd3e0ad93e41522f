/*
 * Covers the three share routes reached from the share list dialog: e-mail through SendEmail, and
 * Twitter and Facebook through their share screens. Results are read from Host.API.outbox,
 * Host.OAUTH.tweets and Host.OAUTH.feed, sized before an action so that only new entries are
 * checked. Social tests log in by following the started browser intent and delivering its result
 * back to the share activity. A second screen then sends without a new login, refuses empty text
 * and logs out.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lorbera.call2.core.StaticData;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.views.FacebookShare;
import com.lorbera.call2.views.MoreInformation;
import com.lorbera.call2.views.MorePromotions;
import com.lorbera.call2.views.SendEmail;
import com.lorbera.call2.views.TwitterShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing by e-mail, on Twitter and on Facebook through the share dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	private SharedPreferences prefs;

	@Before
	public void start() {
		Host.phone();
		prefs = Host.app().getSharedPreferences("Call 2 preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Opens MoreInformation, taps share and picks the dialog item at the given index, which the
	 * tests use as 0 for e-mail, 1 for Facebook and 2 for Twitter. It then idles the main looper
	 * so the chosen screen starts.
	 */
	private void share(int item) {
		MoreInformation information = Robolectric.buildActivity(MoreInformation.class).setup().get();
		information.findViewById(R.id.buttonShare).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anEmailGoesToTheFriendWithTheAffiliateCodeAndEmptyFieldsSendNothing() {
		Host.storedAccount();
		Host.start();
		MorePromotions promotions = Robolectric.buildActivity(MorePromotions.class).setup().get();
		promotions.findViewById(R.id.buttonShareAppPromotions).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SendEmail email = Host.next(SendEmail.class);
		// The outbox size before sending is the baseline. A send with only the sender's name
		// filled in must leave the outbox unchanged.
		int sent = Host.API.outbox.size();

		Host.type(email, R.id.editEmailMyName, "Ann");
		email.findViewById(R.id.buttonSend).performClick();
		assertEquals(sent, Host.API.outbox.size());

		// The affiliate code is stored as AF plus the account number before the valid send, and
		// the mail must carry it after "code ".
		prefs.edit().putString("affiliate_code", "AF" + prefs.getString("account_number", "")).commit();
		Host.type(email, R.id.editEmailFriendName, "Bob");
		Host.type(email, R.id.editEmailFriendEmail, "bob@mail.example");
		email.findViewById(R.id.buttonSend).performClick();
		// The wait for the screen to finish makes sure the mail has gone before the outbox is read
		// at index sent.
		Host.waitFor(email::isFinishing);
		String mail = Host.API.outbox.get(sent);
		assertTrue(mail.startsWith("To: Bob <bob@mail.example>"));
		assertTrue(mail.contains("this is Ann") && mail.contains("code AF" + prefs.getString("account_number", "")));
		assertTrue(SendEmail.EMAIL_SENT);
	}

	@Test
	public void anEmailIsRefusedToAUserNotLoggedIn() {
		Host.start();
		share(0);
		SendEmail email = Host.next(SendEmail.class);
		email.findViewById(R.id.buttonSend).performClick();
		// With no stored account, the send is refused with the message_fill dialog.
		assertEquals(email.getString(R.string.message_fill), Host.dialogMessage());
	}

	@Test
	public void twitterLogsInThenTweetsRefusesAnEmptyTweetAndLogsOut() throws Exception {
		Host.start();
		share(2);
		TwitterShare twitter = Host.next(TwitterShare.class);
		int tweets = Host.OAUTH.tweets.size();
		twitter.findViewById(R.id.btnSendTweet).performClick();

		// A one-element array lets the lambda hand back the login intent, which appears only some
		// time after the tap.
		Intent[] login = new Intent[1];
		Host.waitFor(() -> (login[0] = Host.nextStarted()) != null);
		// Delivering the browsed result completes the login. The default share_twitter_message is
		// then tweeted and a token is stored.
		Host.deliver(TwitterShare.class, Host.browse(login[0]));
		Host.waitFor(() -> Host.OAUTH.tweets.size() == tweets + 1);
		assertEquals(twitter.getString(R.string.share_twitter_message), Host.OAUTH.tweets.get(tweets));
		Host.waitFor(twitter::isFinishing);
		assertTrue(StaticData.getTokenPref(twitter) != null);

		TwitterShare again = Robolectric.buildActivity(TwitterShare.class).setup().get();
		// The new screen already finds a token and sends without a login. Its unchanged text gives
		// the not_added toast and empty text gives share_empty_message.
		again.findViewById(R.id.btnSendTweet).performClick();
		Host.waitFor(() -> again.getString(R.string.not_added).equals(ShadowToast.getTextOfLatestToast()));
		Host.type(again, R.id.etSendTweet, "");
		again.findViewById(R.id.btnSendTweet).performClick();
		Host.waitFor(() -> again.getString(R.string.share_empty_message).equals(ShadowToast.getTextOfLatestToast()));
		// Logout clears the stored token and finishes the screen.
		again.findViewById(R.id.btnLogout).performClick();
		assertNull(StaticData.getTokenPref(again));
		assertTrue(again.isFinishing());
	}

	@Test
	public void facebookLogsInThenPostsRefusesAnEmptyPostAndLogsOut() throws Exception {
		Host.start();
		share(1);
		FacebookShare facebook = Host.next(FacebookShare.class);
		// An empty message is refused with a toast before any login starts.
		Host.type(facebook, R.id.facebook_view_message, "");
		facebook.findViewById(R.id.facebook_view_send).performClick();
		assertEquals(facebook.getString(R.string.share_empty_message), ShadowToast.getTextOfLatestToast());

		Host.type(facebook, R.id.facebook_view_message, "Call2 is great");
		facebook.findViewById(R.id.facebook_view_send).performClick();
		// The first real send starts the oauth browser flow. Once its result is delivered, the
		// post reaches the feed and the screen finishes with share_facebook_success.
		Host.deliver(FacebookShare.class, Host.browse(Host.nextStarted()));
		Host.waitFor(() -> Host.OAUTH.feed.contains("Call2 is great"));
		Host.waitFor(facebook::isFinishing);
		assertEquals(facebook.getString(R.string.share_facebook_success), ShadowToast.getTextOfLatestToast());

		FacebookShare again = Robolectric.buildActivity(FacebookShare.class).setup().get();
		Host.type(again, R.id.facebook_view_message, "Second post");
		again.findViewById(R.id.facebook_view_send).performClick();
		Host.waitFor(() -> Host.OAUTH.feed.contains("Second post"));
		// After logout the screen finishes, and a further send starts the oauth dialog again, so
		// the stored session is gone.
		again.findViewById(R.id.facebook_view_logout).performClick();
		assertTrue(again.isFinishing());
		again.findViewById(R.id.facebook_view_send).performClick();
		assertTrue(Host.nextStarted().getDataString().contains("/dialog/oauth"));
	}
}
