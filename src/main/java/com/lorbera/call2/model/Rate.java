package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Additional model class representing a part of data from response from {@link Methods#RatesList RatesList} call API method.
 * 
 * 
 * @see com.lorbera.call2.model
 * @see Methods#RatesList
 * @see TableRate
 */
public class Rate implements SectionListItemInterface {
	@XStreamAlias("Destination")
	private String m_Destination;
	@XStreamAlias("Rate")
	private String m_Rate;

	/**
	 * Empty strings avoid null, but getLabel still throws on an empty destination, so set one
	 * before grouping.
	 */
	public Rate() {
		setM_Destination("");
		setM_Rate("");
	}

	public Rate(String destination, String rate) {
		setM_Destination(destination);
		setM_Rate(rate);
	}
	
	/**
	 * Sets the {@link #m_Destination} field of the class.
	 * @param m_Destination	the {@link #m_Destination} field
	 */
	public void setM_Destination(String m_Destination) {
		this.m_Destination = m_Destination;
	}
	
	/**
	 * Gets the {@link #m_Destination} field of the class.
	 * @return 	the {@link #m_Destination} field
	 */
	public String getM_Destination() {
		return m_Destination;
	}
	
	/**
	 * Sets the {@link #m_Rate} field of the class.
	 * @param m_Rate	 the {@link #m_Rate} field
	 */
	public void setM_Rate(String m_Rate) {
		this.m_Rate = m_Rate;
	}
	
	/**
	 * Gets the {@link #m_Rate} field of the class.
	 * @return the {@link #m_Rate} field
	 */
	public String getM_Rate() {
		return m_Rate;
	}
	
	@Override
	public String getLabel() {
		// Needs a non-empty destination; its first character becomes the section key, case
		// included.
		return Character.toString(m_Destination.charAt(0));
	}

	@Override
	public int compareTo(Object arg) {
		// Only Rate instances compare; ordering is by destination, case-sensitive, and a null
		// destination on either side throws.
		Rate rate = (Rate)arg;
		return getM_Destination().compareTo(rate.m_Destination);
	}
}
