package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#LastCallCost LastCallCost} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#LastCallCost
 */
public class LastCallCostResult {
	/**
	 * An absent Cost element leaves 0.0, which reads the same as a free call.
	 */
	@XStreamAlias("Cost")
	private double m_Cost;
	
	/**
	 * Gets the {@link #m_Cost} field of the class.
	 * @return the {@link #m_Cost} field
	 */
	public double getM_Cost() { return m_Cost; }
}
