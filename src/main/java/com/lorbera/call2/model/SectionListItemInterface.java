package com.lorbera.call2.model;

/**
 * An interface providing core functionalities for classes which use {@link RateListItemContainer} class.
 * <p>
 * The interface extends the {@link Comparable} interface.
 * Classes implementing the interface return the label of a object which implements the interface.
 *
 *
 * @see com.lorbera.call2.model
 * @see RateListItemContainer
 */
public interface SectionListItemInterface extends Comparable<Object> {
	/**
	 * Gets the label value of the implementation.
	 * @return the label value
	 */
	public String getLabel();
	
	/**
	 * Ordering must keep items with equal labels adjacent, as RateListItemContainer groups only
	 * consecutive runs.
	 */
	@Override
	public int compareTo(Object arg);
}
