package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a result of the {@link Methods#RatesList RatesList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#RatesList
 */
public class MethodResultRatesList {
	@XStreamAlias("Key")
	private String m_Key;
	@XStreamAlias("Message")
	private String m_Message;
	/**
	 * A response without a Success element reads as false, the primitive default.
	 */
	@XStreamAlias("Success")
	private boolean m_Success;
	/**
	 * Null when Data is absent; rates then sit under m_Data, its NewDataSet and its table list,
	 * each of which may be null.
	 */
	@XStreamAlias("Data")
	private RatesData m_Data;
	
	/**
	 * Sets the {@link #m_Key} field of the class.
	 * @param m_Key	the {@link #m_Key} field
	 */
	public void setM_Key(String m_Key) {
		this.m_Key = m_Key;
	}
	
	/**
	 * Gets the {@link #m_Key} field of the class.
	 * @return the {@link #m_Key} field
	 */
	public String getM_Key() {
		return m_Key;
	}

	/**
	 * Sets the {@link #m_Message} field of the class.
	 * @param m_Message	the {@link #m_Message} field
	 */
	public void setM_Message(String m_Message) {
		this.m_Message = m_Message;
	}
	
	/**
	 * Gets the {@link #m_Message} field of the class.
	 * @return the {@link #m_Message} field
	 */
	public String getM_Message() {
		return m_Message;
	}
	
	/**
	 * Sets the {@link #m_Success} field of the class.
	 * @param m_Success	the {@link #m_Success} field
	 */
	public void setM_Success(boolean m_Success) {
		this.m_Success = m_Success;
	}
	
	/**
	 * Gets the {@link #m_Success} field of the class.
	 * @return the {@link #m_Success} field
	 */
	public boolean isM_Success() {
		return m_Success;
	}
	
	/**
	 * Sets the {@link #m_Data} field of the class.
	 * @param m_Data	the {@link #m_Data} field
	 */
	public void setM_Data(RatesData m_Data) {
		// Stores the reference as given, with no copy or null check.
		this.m_Data = m_Data;
	}
	
	/**
	 * Gets the {@link #m_Data} field of the class.
	 * @return the {@link #m_Data} field
	 */
	public RatesData getM_Data() {
		return m_Data;
	}
}
