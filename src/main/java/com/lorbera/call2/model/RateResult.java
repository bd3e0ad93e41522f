package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#RateCheck RateCheck} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#RateCheck
 */
public class RateResult {
	/**
	 * CountryCode is an int: the XML value must be numeric text, and no leading zeros survive.
	 */
	@XStreamAlias("CountryCode")
	private int m_CountryCode;
	@XStreamAlias("CountryName")
	private String m_CountryName;
	/**
	 * Rate is a primitive double, so a missing element reads as 0.0.
	 */
	@XStreamAlias("Rate")
	private double m_Rate;
	/**
	 * Mobile is kept as text, not parsed.
	 */
	@XStreamAlias("Mobile")
	private String m_Mobile;
	
	/**
	 * Gets the {@link #m_CountryCode} field of the class.
	 * @return the {@link #m_CountryCode} field
	 */
	public int getM_CountryCode() { return m_CountryCode; }

	/**
	 * Gets the {@link #m_CountryName} field of the class.
	 * @return the {@link #m_CountryName} field
	 */
	public String getM_CountryName() { return m_CountryName; }

	/**
	 * Gets the {@link #m_Rate} field of the class.
	 * @return the {@link #m_Rate} field
	 */
	public double getM_Rate() { return m_Rate; }

	/**
	 * Gets the {@link #m_Mobile} field of the class.
	 * @return the {@link #m_Mobile} field
	 */
	public String getM_Mobile() { return m_Mobile; }
}
