package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * A model class representing a result of the {@link Methods#PromotionsList PromotionsList} call API method.
 * 
 * 
 * @see com.lorbera.call2.model
 * @see Methods#PromotionsList
 */
public class PromotionsResult {
	/**
	 * Declared as List, so any List implementation can be set; the setter keeps the caller's list
	 * rather than a copy.
	 */
	@XStreamAlias("Promotions")
	private List<Promotion> m_Promotions;	

	/**
	 * Sets the {@link #m_Promotions} field of the class.
	 * @param promotions	the {@link #m_Promotions} field
	 */
	public void setM_Promotions(List<Promotion> promotions) {
		this.m_Promotions = promotions;
	}
	
	/**
	 * Gets the {@link #m_Promotions} field of the class.
	 * @return 	 the {@link #m_Promotions} field
	 */
	public List<Promotion> getM_Promotions() {
		return m_Promotions;
	}
}
