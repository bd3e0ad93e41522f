package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a result of the {@link Methods#AccountBalance AccountBalance} call API method.
 * <p>
 * The {@link #m_Balance} field represents the <b>account balance</b>.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#AccountBalance
 */
public class AccountBalanceResult {
	/**
	 * A missing Balance element leaves the primitive default 0.0, which reads the same as a true
	 * zero balance.
	 */
	@XStreamAlias("Balance")
	private double m_Balance;

	/**
	 * Returns the account balance.
	 * 
	 * @return the account balance 
	 */
	public double getM_Balance() { return m_Balance; }
}
