package com.lorbera.call2.model;

import java.util.List;

/**
 * A model class representing a part of data from response from {@link Methods#RatesList RatesList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#RatesList
 */
public class RatesNewDataSet {

	/**
	 * No alias: the XStream setup maps this list, by default under the field name.
	 */
	private List<TableRate> m_Tables;
	
	/**
	 * Sets the {@link #m_Tables} field of the class.
	 * @param m_Rates the {@link #m_Tables} field
	 */
	public void setM_Tables(List<TableRate> m_Rates) {
		// Keeps the caller's list, not a copy.
		this.m_Tables = m_Rates;
	}
	
	/**
	 * Gets the {@link #m_Tables} field of the class.
	 * @return the {@link #m_Tables} field
	 */
	public List<TableRate> getM_Tables() {
		return m_Tables;
	}
}
