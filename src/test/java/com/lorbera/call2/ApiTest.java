/*
 * Calls each public DataRequest method against the server that Host sets up and checks the values
 * and the error texts it answers. account() creates a fresh account before every test and logs in
 * once to learn its number. Most tests use a new DataRequest per call, and getErrorMessage is
 * always read from the same instance whose call failed; oneDataRequestServesSeveralCalls… shows
 * that one instance can also serve several calls in a row.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.model.CreateCallBackResult;
import com.lorbera.call2.model.LoginResult;
import com.lorbera.call2.model.Promotion;
import com.lorbera.call2.model.Rate;
import com.lorbera.call2.model.RateResult;
import com.lorbera.call2.model.TableCallRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each public call of DataRequest against the API stand-in, and the errors it answers. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	private String user;
	private String account;

	@Before
	public void account() {
		user = Host.newAccount();
		// The account number is only known from the login answer, so every later call depends on
		// this login succeeding.
		account = new DataRequest().login(user, "secret1").getM_AccountNumber();
	}

	@Test
	public void loginAnswersTheAccountAndRefusesAWrongPassword() {
		LoginResult login = new DataRequest().login(user, "secret1");
		assertEquals(account, login.getM_AccountNumber());
		assertEquals("GBP", login.getM_Currency());
		assertEquals(5.0, login.getM_Balance(), 0);
		// The affiliate code is "AF" plus the account number; MyAccount shows it with a leading
		// space.
		assertEquals("AF" + account, login.getM_AffiliateCode());
		assertTrue(login.getM_DTMFIdentifier().length() > 0);

		DataRequest wrong = new DataRequest();
		// A failed login returns null and leaves the reason on that instance.
		assertNull(wrong.login(user, "secret2"));
		assertEquals("Incorrect username or password", wrong.getErrorMessage());
	}

	@Test
	public void createNewAccountRefusesAnExistingUserName() {
		DataRequest again = new DataRequest();
		assertFalse(again.createNewAccount(user, "secret1", Host.OWN_NUMBER, "", "mac"));
		assertEquals("The user name is already registered", again.getErrorMessage());
	}

	@Test
	public void balanceAndSettingsOfAnAccountAndOfAnUnknownOne() {
		assertEquals(5.0, new DataRequest().checkBalance(account).getM_Balance(), 0);
		DataRequest unknown = new DataRequest();
		// "1" is an account number the server does not know.
		assertNull(unknown.checkBalance("1"));
		assertEquals("Unknown account", unknown.getErrorMessage());

		// Same old and new password changes only the currency; a wrong old password is refused;
		// the right one changes the password, which the next login then uses.
		assertTrue(new DataRequest().updateSettings(account, "EUR", "", "secret1", "secret1"));
		assertEquals("EUR", new DataRequest().login(user, "secret1").getM_Currency());
		assertFalse(new DataRequest().updateSettings(account, "EUR", "", "wrong1", "other1"));
		assertTrue(new DataRequest().updateSettings(account, "EUR", "", "secret1", "other1"));
		assertTrue(new DataRequest().login(user, "other1") != null);
	}

	@Test
	public void ratesAndTheRateOfANumberByItsLongestPrefix() {
		List<Rate> rates = new DataRequest().getRates(account, Host.OWN_NUMBER);
		// The rate list has 16 entries, with the United Kingdom mobile rate at index 1.
		assertEquals(16, rates.size());
		assertEquals("United Kingdom-Mobile", rates.get(1).getM_Destination());
		assertEquals("0.08", rates.get(1).getM_Rate());

		// The rate comes from the longest matching prefix: "+4915112345" gets Germany's mobile
		// rate 0.09, "+4930123" gets 0.03, and "+999" matches nothing and gives null.
		RateResult mobile = new DataRequest().getRate(account, Host.OWN_NUMBER, "+4915112345");
		assertEquals(49, mobile.getM_CountryCode());
		assertEquals("Germany", mobile.getM_CountryName());
		assertEquals(0.09, mobile.getM_Rate(), 0);
		assertEquals("true", mobile.getM_Mobile());
		assertEquals(0.03, new DataRequest().getRate(account, Host.OWN_NUMBER, "+4930123").getM_Rate(), 0);
		assertNull(new DataRequest().getRate(account, Host.OWN_NUMBER, "+999"));
		assertNull(new DataRequest().getRates("1", Host.OWN_NUMBER));
	}

	@Test
	public void callBacksTheirRecordsAndTheLastCallsCost() {
		// The first two callbacks are made to two destinations; the refusal comes back as an error
		// result with its text in the call reference field.
		CreateCallBackResult first = new DataRequest().createCallBack(account, "secret1", Host.OWN_NUMBER, "+441234");
		CreateCallBackResult second = new DataRequest().createCallBack(account, "secret1", Host.OWN_NUMBER, "+33123");
		assertFalse(first.isError());
		CreateCallBackResult refused = new DataRequest().createCallBack(account, "wrong1", Host.OWN_NUMBER, "+33123");
		assertTrue(refused.isError());
		assertEquals("Incorrect password", refused.getM_CallRef());

		// Records come newest first: the second callback is at index 0 and the first callback's
		// destination at index 1. The last argument caps the count, and a range with no calls
		// gives null rather than an empty list.
		ArrayList<TableCallRecord> records = new DataRequest().getCallRecords(account, "2000-1-1", "3000-1-1", 5);
		assertEquals(2, records.size());
		assertEquals(second.getM_CallRef(), records.get(0).getM_CallReference());
		assertEquals("+441234", records.get(1).getM_BNumber());
		ArrayList<TableCallRecord> page = new DataRequest().getCallRecords(account, "2000-1-1", "3000-1-1", 1);
		assertEquals(1, page.size());
		assertNull(new DataRequest().getCallRecords(account, "2000-1-1", "2000-1-2", 5));
		// The last call cost equals the cost of the newest record.
		assertEquals(records.get(0).getM_CallCost(), new DataRequest().getLastCallCost(account).getM_Cost(), 0);
	}

	@Test
	public void oneDataRequestServesSeveralCallsAndLeftOutDatesAreSentEmpty() {
		DataRequest data = new DataRequest();
		assertEquals(account, data.login(user, "secret1").getM_AccountNumber());
		assertEquals(5.0, data.checkBalance(account).getM_Balance(), 0);
		new DataRequest().createCallBack(account, "secret1", Host.OWN_NUMBER, "+441234");
		// Null dates are accepted and the one callback made is found.
		assertEquals(1, data.getCallRecords(account, null, null, 5).size());
	}

	@Test
	public void sendToFriendPromotionsAndTheMethodList() {
		// The outbox size is taken first, so the new message's index is known whatever earlier
		// tests left there.
		int sent = Host.API.outbox.size();
		assertTrue(new DataRequest().sendToFriend(account, "Bob", "bob@mail.example", "Join me"));
		assertTrue(Host.API.outbox.get(sent).endsWith("Join me"));
		// An invalid address is refused.
		assertFalse(new DataRequest().sendToFriend(account, "Bob", "not-an-address", "Join me"));

		ArrayList<Promotion> promotions = new DataRequest().getPromotions(account);
		assertEquals(2, promotions.size());
		assertEquals("Winter calls", promotions.get(0).getM_PromotionName());
		assertEquals("2026-12-01 00:00:00", promotions.get(0).getM_PFrom());

		String methods = new DataRequest().getMethodList();
		for (String method : new String[] { Methods.LOGIN, Methods.CREATE_NEW_ACCOUNT, Methods.CALL_RECORDS, Methods.RATE,
				Methods.RATES, Methods.ACCOUNT_BALANCE, Methods.LAST_CALL_COST, Methods.CREATE_CALL_BACK,
				Methods.SEND_TO_FRIEND, Methods.UPDATE_SETTINGS, Methods.PROMOTIONS, Methods.METHOD_LIST }) {
			// The full method list is passed as the assertion message, so a failure shows what the
			// server answered.
			assertTrue(methods, methods.contains("<Method>" + method + "</Method>"));
		}
	}
}
