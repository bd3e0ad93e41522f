package com.lorbera.call2.model;

import java.util.ArrayList;

/**
 * A model class representing a part of data from response from {@link Methods#PromotionsList PromotionsList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#PromotionsList
 */
public class PromotionsDocumentElement implements IPromotionsElement {
	/**
	 * No alias: the XStream setup maps this list, by default under the field name.
	 */
	private ArrayList<Promotion> m_Promotions;
	
	@Override
	public void setPromotions(ArrayList<Promotion> promotions) {
		m_Promotions = promotions;
	}

	@Override
	public ArrayList<Promotion> getPromotions() {
		return m_Promotions;
	}
}
