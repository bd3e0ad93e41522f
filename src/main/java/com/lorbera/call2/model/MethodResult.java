package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a result of the {@link Methods.CreateMyAccountQuestion CreateMyAccountQuery} call API method.
 *
 *
 * @see com.lorbera.call2.model 
 * @see Methods.CreateMyAccountQuestion
 */
public class MethodResult {
	/**
	 * Key, Message and Success form the common envelope shared with the MethodResult list
	 * variants.
	 */
	@XStreamAlias("Key")
	private String m_Key;
	@XStreamAlias("Message")
	private String m_Message;
	@XStreamAlias("Success")
	private boolean m_Success;
	/**
	 * Data is kept as raw text here, while the list variants map the same element to nested types.
	 */
	@XStreamAlias("Data")
	private String m_Data;
	
	/**
	 * Gets the {@link #m_Key} field of the class.
	 * @return the {@link #m_Key} field
	 */
	public String getM_Key() { return m_Key; }

	/**
	 * Gets the {@link #m_Message} field of the class.
	 * @return the {@link #m_Message} field
	 */
	public String getM_Message() { return m_Message; }

	/**
	 * Gets the {@link #m_Success} field of the class.
	 * @return the {@link #m_Success} field
	 */
	public boolean isM_Success() { return m_Success; }
	
	/**
	 * Gets the {@link #m_Data} field of the class.
	 * @return	the {@link #m_Data} field
	 */
	public String getM_Data () { return m_Data; }
	
}
