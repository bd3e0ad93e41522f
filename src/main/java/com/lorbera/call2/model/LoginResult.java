package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#Login Login} call API method.
 * <p>
 * The class fields represent:
 * <ul>
 * </li>The {@link #m_AccountNumber} field - the <b>account number</b>.
 * </li>The {@link #m_Balance} field - the <b>account balance</b>.
 * </li>The {@link #m_Currency} field - the <b>currency code</b>.
 * </li>The {@link #m_GMTOffset} field - an <b>offset value</b>.
 * </li>The {@link #m_AffiliateCode} field - an <b>affiliate code</b>.
 * </li>The {@link #m_DTMFIdentifier} field - an <b>identifier value</b>.
 * </ul>
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#Login
 */
public class LoginResult {
	/**
	 * Same text fields as CreateNewAccountResult plus Balance and DTMFIdentifier; absent text
	 * elements stay null.
	 */
	@XStreamAlias("AccountNumber")
	private String m_AccountNumber;
	/**
	 * Balance is a primitive double, so a missing element reads as 0.0 rather than null; the XML
	 * value must be numeric text.
	 */
	@XStreamAlias("Balance")
	private double m_Balance;
	@XStreamAlias("Currency")
	private String m_Currency;
	/**
	 * GMTOffset is kept as text and is not parsed here.
	 */
	@XStreamAlias("GMTOffset")
	private String m_GMTOffset;
	@XStreamAlias("AffiliateCode")
	private String m_AffiliateCode;
	/**
	 * DTMFIdentifier is stored as sent, with no check on its format.
	 */
	@XStreamAlias("DTMFIdentifier")
	private String m_DTMFIdentifier;
	
	/**
	 * Gets the {@link #m_AccountNumber} field of the class.
	 * @return the {@link #m_AccountNumber} field
	 */
	public String getM_AccountNumber() { return m_AccountNumber; }

	/**
	 * Gets the {@link #m_Balance} field of the class.
	 * @return the {@link #m_Balance} field
	 */
	public double getM_Balance() { return m_Balance; }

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

	/**
	 * Gets the {@link #m_DTMFIdentifier} field of the class.
	 * @return the {@link #m_DTMFIdentifier} field
	 */
	public String getM_DTMFIdentifier() { return m_DTMFIdentifier; }
}
