package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#CallRecordsList CallRecordsList} call API method.
 * 
 * 
 * @see com.lorbera.call2.model
 * @see Methods#CallRecordsList
 */
public class CallRecordsResult {
	@XStreamAlias("CallStarted")
	private String m_CallStarted;
	/**
	 * Aliases are case-sensitive: this maps lower-case aNumber and bNumber, unlike the ANumber and
	 * BNumber read by TableCallRecord.
	 */
	@XStreamAlias("aNumber")
	private String m_aNumber;
	@XStreamAlias("bNumber")
	private String m_bNumber;
	/**
	 * Duration and CallCost are primitives, so absent elements read as 0.0; TableCallRecord keeps
	 * Duration as text instead.
	 */
	@XStreamAlias("Duration")
	private double m_Duration;
	@XStreamAlias("CallCost")
	private double m_CallCost;
	
	/**
	 * Gets the {@link #m_CallStarted} field of the class.
	 * @return the {@link #m_CallStarted} field
	 */
	public String getM_CallStarted() { return m_CallStarted; }

	/**
	 * Gets the {@link #m_aNumber} field of the class.
	 * @return the {@link #m_aNumber} field
	 */
	public String getM_aNumber() { return m_aNumber; }

	/**
	 * Gets the {@link #m_bNumber} field of the class.
	 * @return the {@link #m_bNumber} field
	 */
	public String getM_bNumber() { return m_bNumber; }

	/**
	 * Gets the {@link #m_Duration} field of the class.
	 * @return the {@link #m_Duration} field
	 */
	public double getM_Duration() { return m_Duration; }

	/**
	 * Gets the {@link #m_CallCost} field of the class.
	 * @return the {@link #m_CallCost} field
	 */
	public double getM_CallCost() { return m_CallCost; }
}
