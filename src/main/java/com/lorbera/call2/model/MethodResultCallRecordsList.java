package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a result of the {@link Methods#CallRecordsList CallRecordsList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#CallRecordsList
 */
public class MethodResultCallRecordsList {
	@XStreamAlias("Key")
	private String m_Key;
	@XStreamAlias("Message")
	private String m_Message;
	/**
	 * Success is a primitive, so a response without a Success element reads as false.
	 */
	@XStreamAlias("Success")
	private boolean m_Success;
	/**
	 * Stays null when Data is absent; reaching a call record means checking m_Data, its NewDataSet
	 * and the list in turn.
	 */
	@XStreamAlias("Data")
	private CallRecordsData m_Data;
	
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
	public void setM_Data(CallRecordsData m_Data) {
		// Setters store references as given, with no copy or null check.
		this.m_Data = m_Data;
	}
	
	/**
	 * Gets the {@link #m_Data} field of the class.
	 * @return the {@link #m_Data} field
	 */
	public CallRecordsData getM_Data() {
		return m_Data;
	}
}
