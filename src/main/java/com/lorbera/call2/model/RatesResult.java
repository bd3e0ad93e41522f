package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A class representing a result of the {@link Methods#RatesList RatesList} call API method.
 * 
 * 
 * @see com.lorbera.call2.model
 * @see Methods#RatesList
 */
public class RatesResult {
	/**
	 * NewDataSet is kept as raw text here, unlike RatesData, which maps the same element to nested
	 * tables.
	 */
	@XStreamAlias("NewDataSet")
	private String m_NewDataSet;
	
	/**
	 * Sets the {@link #m_NewDataSet} field of the class.
	 * @param NewDataSet	the {@link #m_NewDataSet} field
	 */
	public void setM_NewDataSet(String NewDataSet) {
		m_NewDataSet = NewDataSet;
	}
	
	/**
	 * Gets the {@link #m_NewDataSet} field of the class.
	 * @return	the {@link #m_NewDataSet} field
	 */
	public String getM_NewDataSet() {
		return m_NewDataSet;
	}
}
