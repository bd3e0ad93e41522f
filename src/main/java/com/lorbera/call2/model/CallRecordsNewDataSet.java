package com.lorbera.call2.model;

import java.util.ArrayList;

/**
 * A model class representing a part of data from response from {@link Methods#CallRecordsList CallRecordsList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#CallRecordsList
 */
public class CallRecordsNewDataSet {
	/**
	 * No alias here: the XStream setup maps this list, by default under the field name.
	 */
	private ArrayList<TableCallRecord> m_CallRecords;

	/**
	 * Sets the {@link #m_CallRecords} field of the class.
	 * 
	 * @param m_Promotions	the {@link #m_CallRecords} field
	 */
	public void setM_CallRecords(ArrayList<TableCallRecord> m_Promotions) {
		// Keeps the caller's list, not a copy.
		this.m_CallRecords = m_Promotions;
	}
	
	/**
	 * Gets the {@link #m_CallRecords} field of the class.
	 * @return the {@link #m_CallRecords} field
	 */
	public ArrayList<TableCallRecord> getM_CallRecords() {
		return m_CallRecords;
	}
}
