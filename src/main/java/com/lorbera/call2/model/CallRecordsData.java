package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#CallRecordsList CallRecordsList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#CallRecordsList
 */
public class CallRecordsData {
	/**
	 * Stays null when the response has no NewDataSet element, so callers must check it before
	 * reading call records.
	 */
	@XStreamAlias("NewDataSet")
	private CallRecordsNewDataSet m_NewDataSet;
	
	/**
	 * Sets the {@link #m_NewDataSet} field of the class.
	 * 
	 * @param m_NewDataSet	The {@link #m_NewDataSet} field
	 */
	public void setM_NewDataSet(CallRecordsNewDataSet m_NewDataSet) {
		this.m_NewDataSet = m_NewDataSet;
	}

	/**
	 * Gets the {@link #m_NewDataSet} field of the class.
	 * 
	 * @return	The {@link #m_NewDataSet} field
	 */
	public CallRecordsNewDataSet getM_NewDataSet() {
		return m_NewDataSet;
	}
}
