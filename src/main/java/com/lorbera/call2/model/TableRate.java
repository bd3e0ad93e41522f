package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#RatesList RatesList} call API method.
 * <p>
 * The class fields represent:
 * <ul>
 * </li>The {@link #m_Destination} field - the <b>destination</b>.
 * </li>The {@link #m_Rate} field - the <b>rate value</b>.
 * </ul>
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#RatesList
 */
public class TableRate {
	/**
	 * Same aliases as Rate, but this class has no label or ordering, so it cannot go into
	 * RateListItemContainer directly.
	 */
	@XStreamAlias("Destination")
	private String m_Destination;
	/**
	 * Rate is kept as text, so it is never parsed as a number here.
	 */
	@XStreamAlias("Rate")
	private String m_Rate;

	/**
	 * Sets the {@link #m_Destination} field of the class.
	 * @param m_Destination	the {@link #m_Destination} field
	 */
	public void setM_Destination(String m_Destination) {
		this.m_Destination = m_Destination;
	}
	
	/**
	 * Gets the {@link #m_Destination} field of the class.
	 * @return	the {@link #m_Destination} field
	 */
	public String getM_Destination() {
		return m_Destination;
	}

	/**
	 * Sets the {@link #m_Rate} field of the class.
	 * @param m_Rate	the {@link #m_Rate} field
	 */
	public void setM_Rate(String m_Rate) {
		this.m_Rate = m_Rate;
	}
	
	/**
	 * Gets the {@link #m_Rate} field of the class.
	 * @return	the {@link #m_Rate} field
	 */
	public String getM_Rate() {
		return m_Rate;
	}
}
