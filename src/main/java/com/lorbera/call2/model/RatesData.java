package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Additional model class representing a part of data from response from {@link Methods#RatesList RatesList} call API method.
 * 
 * 
 * @see com.lorbera.call2.model
 * @see Methods#RatesList
 */
public class RatesData {
	/**
	 * Null when the response lacks NewDataSet; callers must check it before reaching the rate
	 * tables.
	 */
	@XStreamAlias("NewDataSet")
	private RatesNewDataSet m_NewDataSet;
	
	/**
	 * Sets the {@link #m_NewDataSet} field of the class.
	 * @param m_NewDataSet the {@link #m_NewDataSet} field
	 */
	public void setM_NewDataSet(RatesNewDataSet m_NewDataSet) {
		this.m_NewDataSet = m_NewDataSet;
	}
	
	/**
	 * Gets the {@link #m_NewDataSet} field of the class.
	 * @return the {@link #m_NewDataSet} field
	 */
	public RatesNewDataSet getM_NewDataSet() {
		return m_NewDataSet;
	}
}
