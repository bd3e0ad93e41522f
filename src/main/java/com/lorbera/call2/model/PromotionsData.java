package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#PromotionsList PromotionsList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#PromotionsList
 */
public class PromotionsData {
	/**
	 * A response may carry promotions under DocumentElement or under NewDataSet; whichever element
	 * is missing leaves its field null.
	 */
	@XStreamAlias("DocumentElement")
	private PromotionsDocumentElement _docElement;
	/**
	 * Both holders implement IPromotionsElement, so callers can read either through the same
	 * getPromotions call.
	 */
	@XStreamAlias("NewDataSet")
	private PromotionsNewDataSet _newDataSet;

	/**
	 * Sets the {@link #_docElement} field of the class.
	 * @param docElement the {@link #_docElement} field
	 */
	public void setDocElement(PromotionsDocumentElement docElement) {
		_docElement = docElement;
	}
	
	/**
	 * Gets the {@link #_docElement} field of the class.
	 * @return the {@link #_docElement} field
	 */
	public PromotionsDocumentElement getDocElement() {
		return _docElement;
	}
	
	/**
	 * Sets the {@link #_newDataSet} field of the class.
	 * @param m_NewDataSet	the {@link #_newDataSet} field
	 */
	public void setNewDataSet(PromotionsNewDataSet m_NewDataSet) {
		_newDataSet = m_NewDataSet;
	}
	
	/**
	 * Gets the {@link #_newDataSet} field of the class.
	 * @return	the {@link #_newDataSet} field
	 */
	public PromotionsNewDataSet getNewDataSet() {
		return _newDataSet;
	}
}
