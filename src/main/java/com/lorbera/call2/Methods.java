/*
 * Holds fixed operation names as string constants, one per remote action, such as login, account
 * creation, call records, rates, balance, callback creation and settings update. As compile-time
 * constants, their values are copied into callers.
 */
package com.lorbera.call2;

public class Methods {
	public static final String LOGIN = "Login";
	public static final String CREATE_NEW_ACCOUNT = "CreateNewAccount";
	public static final String CALL_RECORDS = "CallRecords";
	public static final String RATE = "Rate";
	public static final String RATES = "Rates";
	public static final String ACCOUNT_BALANCE = "AccountBalance";
	public static final String LAST_CALL_COST = "LastCallCost";
	public static final String CREATE_CALL_BACK = "CreateCallBack";
	public static final String SEND_TO_FRIEND = "SendToFriend";
	public static final String UPDATE_SETTINGS = "UpdateSettings";
	public static final String PROMOTIONS = "Promotions";
	public static final String METHOD_LIST = "MethodList";
}
