package com.lorbera.call2.model;

import java.util.ArrayList;

/**
 * A model class representing a part of data from response from {@link Methods#PromotionsList PromotionsList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#PromotionsList
 */
public class PromotionsNewDataSet implements IPromotionsElement {
	/**
	 * No alias: the list's XML mapping comes from the XStream setup, by default the field name.
	 */
	private ArrayList<Promotion> m_Promotions;
	
	@Override
	public void setPromotions(ArrayList<Promotion> m_Promotions) {
		this.m_Promotions = m_Promotions;
	}
	
	@Override
	public ArrayList<Promotion> getPromotions() {
		return m_Promotions;
	}
}
