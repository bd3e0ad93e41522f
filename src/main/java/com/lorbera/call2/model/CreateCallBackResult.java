package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a result of the {@link Methods.CreateCallback CreateCallback} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods.CreateCallback
 */
public class CreateCallBackResult {
	/**
	 * CallRef is kept as text and stays null if the response lacks it.
	 */
	@XStreamAlias("CallRef")
	private String m_CallRef;
	/**
	 * Has no alias, so only an isError element or setError sets it; otherwise it stays false.
	 */
	private boolean isError;

	/**
	 * Sets the {@link #m_CallRef} field of the class.
	 * @param data	the {@link #m_CallRef} field
	 * 
	 * @see #getM_CallRef()
	 */
	public void setM_CallRef(String data) {
		m_CallRef = data;
	}
	
	/**
	 * Gets the {@link #m_CallRef} field of the class.
	 * <p>
	 * The field represents a reference number.
	 * @return the {@link #m_CallRef} field
	 * 
	 * @see #setM_CallRef(String)
	 */
	public String getM_CallRef() {
		return m_CallRef;
	}
	
	/**
	 * Gets an information wheather an error occurred during the execution of the defined API call method.
	 * @return the error occurred information
	 */
	public boolean isError() {
		return isError;
	}

	/**
	 * Sets an information wheather an error occurred during the execution of the defined API call method.
	 * @param isError the information wheather an error occurred
	 */
	public void setError(boolean isError) {
		this.isError = isError;
	}	
}
