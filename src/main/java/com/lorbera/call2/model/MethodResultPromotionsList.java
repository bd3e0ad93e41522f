package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a result of the {@link Methods#PromotionsList PromotionsList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#PromotionsList
 */
public class MethodResultPromotionsList {
	/**
	 * There are no setters, so fields change only through deserialization or reflection.
	 */
	@XStreamAlias("Key")
	private String m_Key;
	@XStreamAlias("Message")
	private String m_Message;
	/**
	 * A missing Success element reads as false, the primitive default.
	 */
	@XStreamAlias("Success")
	private boolean m_Success;
	/**
	 * May be null; inside it promotions can sit under either DocumentElement or NewDataSet.
	 */
	@XStreamAlias("Data")
	private PromotionsData m_Data;
	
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
	 * @return the {@link #m_Data} field
	 */
	public PromotionsData getM_Data() { return m_Data; }
	
}
