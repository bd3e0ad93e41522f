package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#CreateNewAcc CreateNewAcc} call API method.
 * <p>
 * The class fields represent:
 * <ul>
 * </li>The {@link #m_AccountNumber} field - the <b>account number</b>.
 * </li>The {@link #m_Currency} field - the <b>currency code</b>.
 * </li>The {@link #m_GMTOffset} field - an <b>offset value</b>.
 * </li>The {@link #m_AffiliateCode} field - an <b>affiliate code</b>.
 * </ul>
 *
 *
 * @see com.lorbera.call2.model
 * @see	Methods#CreateNewAcc
 */
public class CreateNewAccountResult {
	/**
	 * Every field is text, so account number, currency and GMT offset are never parsed or checked
	 * here; absent elements stay null.
	 */
	@XStreamAlias("AccountNumber")
	private String m_AccountNumber;
	@XStreamAlias("Currency")
	private String m_Currency;
	/**
	 * GMTOffset stays a string; any arithmetic on the offset must parse it first and handle a null
	 * or malformed value.
	 */
	@XStreamAlias("GMTOffset")
	private String m_GMTOffset;
	@XStreamAlias("AffiliateCode")
	private String m_AffiliateCode;
	
	/**
	 * Gets the {@link #m_AccountNumber} field of the class.
	 * @return the {@link #m_AccountNumber} field
	 */	
	public String getM_AccountNumber() { return m_AccountNumber; }

	/**
	 * Gets the {@link #m_Currency} field of the class.
	 * @return the {@link #m_Currency} field
	 */
	public String getM_Currency() { return m_Currency; }

	/**
	 * Gets the {@link #m_GMTOffset} field of the class.
	 * @return the {@link #m_GMTOffset} field
	 */
	public String getM_GMTOffset() { return m_GMTOffset; }

	/**
	 * Gets the {@link #m_AffiliateCode} field of the class.
	 * @return the {@link #m_AffiliateCode} field
	 */
	public String getM_AffiliateCode() { return m_AffiliateCode; }
}
