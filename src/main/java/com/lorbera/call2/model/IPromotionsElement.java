package com.lorbera.call2.model;

import java.util.ArrayList;

/**
 * An interface creating common functionalities for classes containing a list of {@link Promotion} objects.
 *
 *
 * @see com.lorbera.call2.model
 */

public interface IPromotionsElement {
	/**
	 * Sets the field which specific classes implementing the interface represent.
	 * @param promotions	the field
	 */
	public void setPromotions(ArrayList<Promotion> promotions);
	/**
	 * Gets the field which specific classes implementing the interface represent.
	 * @return the field
	 */
	public ArrayList<Promotion> getPromotions();
}
