package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#CallRecordsList CallRecordsList} call API method.
 * <p>
 * The class fields represent:
 * <ul>
 * </li>The {@link #m_CallStarted} field - a <b>call start time</b>.
 * </li>The {@link #m_ANumber} field - a <b>number A</b>.
 * </li>The {@link #m_BNumber} field - a <b>number B</b>.
 * </li>The {@link #m_CallCost} field - a <b>cost value of a call</b>.
 * </li>The {@link #m_Duration} field - the <b>duration</b>.
 * </li>The {@link #m_Rating} field - a <b>call rating value</b>.
 * </li>The {@link #m_Tag} field - a <b>tag</b>.
 * </li>The {@link #m_CallReference} field - a <b>reference number</b>.
 * </ul>
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#CallRecordsList
 */
public class TableCallRecord {
	/**
	 * Aliases are case-sensitive: ANumber and BNumber here differ from the aNumber and bNumber
	 * read by CallRecordsResult.
	 */
	@XStreamAlias("CallStarted")
	private String m_CallStarted;
	@XStreamAlias("ANumber")
	private String m_ANumber;
	@XStreamAlias("BNumber")
	private String m_BNumber;
	/**
	 * Duration is kept as text here, whereas CallCost and rating are primitives that read as zero
	 * when absent.
	 */
	@XStreamAlias("Duration")
	private String m_Duration;
	@XStreamAlias("CallCost")
	private double m_CallCost;
	/**
	 * The lower-case and underscored names must match the XML exactly.
	 */
	@XStreamAlias("rating")
	private int m_Rating;
	@XStreamAlias("tag")
	private String m_Tag;
	@XStreamAlias("call_reference")
	private String m_CallReference;

	/**
	 * Defaults give empty strings and zero numbers, so getters of an object built here never
	 * return null.
	 */
	public TableCallRecord() {
		m_CallStarted = "";
		m_ANumber = "";
		m_BNumber = "";
		m_Duration = "";
		m_CallCost = 0;
		m_Rating = 0;
		m_Tag = "";
		m_CallReference = "";
	}
	
	/**
	 * Arguments are stored as given; null text values are not replaced.
	 */
	public TableCallRecord(String callStarted, String ANumber, String BNumber, String duration, double callCost, int rating, String tag, String callReference) {
		m_CallStarted = callStarted;
		m_ANumber = ANumber;
		m_BNumber = BNumber;
		m_Duration = duration;
		m_CallCost = callCost;
		m_Rating = rating;
		m_Tag = tag;
		m_CallReference = callReference;
	}
	
	/**
	 * Gets the {@link #m_CallStarted} field of the class.
	 * @return	the {@link #m_CallStarted} field 
	 */
	public String getM_CallStarted() { return m_CallStarted; }
	/**
	 * Gets the {@link #m_ANumber} field of the class.
	 * @return	the {@link #m_ANumber} field 
	 */
	public String getM_ANumber() { return m_ANumber; }
	/**
	 * Gets the {@link #m_BNumber} field of the class.
	 * @return	the {@link #m_BNumber} field 
	 */
	public String getM_BNumber() { return m_BNumber; }
	/**
	 * Gets the {@link #m_Duration} field of the class.
	 * @return	the {@link #m_Duration} field 
	 */
	public String getM_Duration() { return m_Duration; }
	/**
	 * Gets the {@link #m_CallCost} field of the class.
	 * @return	the {@link #m_CallCost} field 
	 */
	public double getM_CallCost() { return m_CallCost; }
	/**
	 * Gets the {@link #m_Rating} field of the class.
	 * @return	the {@link #m_Rating} field 
	 */
	public int getM_Rating() { return m_Rating; }
	/**
	 * Gets the {@link #m_Tag} field of the class.
	 * @return	the {@link #m_Tag} field 
	 */
	public String getM_Tag() { return m_Tag; }
	/**
	 * Gets the {@link #m_CallReference} field of the class.
	 * @return	the {@link #m_CallReference} field 
	 */
	public String getM_CallReference() { return m_CallReference; }
}
