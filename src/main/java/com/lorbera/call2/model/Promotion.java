package com.lorbera.call2.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A model class representing a part of data from response from {@link Methods#PromotionsList PromotionsList} call API method.
 *
 *
 * @see com.lorbera.call2.model
 * @see Methods#PromotionsList
 */
public class Promotion {
	/**
	 * All fields are text; PFrom and PTo are not parsed as dates, so any ordering on them is by
	 * string.
	 */
	@XStreamAlias("PartnerAccNo")
	private String m_PartnerAccountNo;
	@XStreamAlias("PromotionName")
	private String m_PromotionName;
	@XStreamAlias("BannerURL")
	private String m_BannerURL;
	/**
	 * The URLs are kept as received and never validated here.
	 */
	@XStreamAlias("DetailsURL")
	private String m_DetailsURL;
	@XStreamAlias("PFrom")
	private String m_PFrom;
	@XStreamAlias("PTo")
	private String m_PTo;

	/**
	 * Empty strings keep getters from returning null for objects built through this constructor.
	 */
	public Promotion() {
		m_PartnerAccountNo = "";
		m_PromotionName = "";
		m_BannerURL = "";
		m_DetailsURL = "";
		m_PFrom = "";
		m_PTo = "";
	}
	
	/**
	 * Values are stored as given; nulls are not replaced with empty strings as in the no-argument
	 * constructor.
	 */
	public Promotion(String partnerAccountNo, String promotionsName, String bannerURL, String detailsURL, String from, String to) {
		m_PartnerAccountNo = partnerAccountNo;
		m_PromotionName = promotionsName;
		m_BannerURL = bannerURL;
		m_DetailsURL = detailsURL;
		m_PFrom = from;
		m_PTo = to;
	}
	
	/**
	 * Gets the {@link #m_PartnerAccountNo} field of the class.
	 * <p>
	 * The field represents a partner account number.
	 * @return the {@link #m_PartnerAccountNo} field
	 */
	public String getM_PartnerAccountNo() { return m_PartnerAccountNo; }
	/**
	 * Gets the {@link #m_PromotionName} field of the class.
	 * <p>
	 * The field represents a promotion name.
	 * @return the {@link #m_PromotionName} field
	 */
	public String getM_PromotionName() { return m_PromotionName; }
	/**
	 * Gets the {@link #m_BannerURL} field of the class.
	 * <p>
	 * The field represents an url to a banner.
	 * @return the {@link #m_BannerURL} field
	 */
	public String getM_BannerURL() { return m_BannerURL; }
	/**
	 * Gets the {@link #m_DetailsURL} field of the class.
	 * <p>
	 * The field represents an url to a promotion details page.
	 * @return the {@link #m_DetailsURL} field
	 */
	public String getM_DetailsURL() { return m_DetailsURL; }
	/**
	 * Gets the {@link #m_PFrom} field of the class.
	 * <p>
	 * The field represents a date(from which) the promotion is.
	 * @return the {@link #m_PFrom} field
	 */
	public String getM_PFrom() { return m_PFrom; }
	/**
	 * Gets the {@link #m_PTo} field of the class.
	 * <p>
	 * The field represents a date(to which) the promotion is.
	 * @return the {@link #m_PTo} field
	 */
	public String getM_PTo() { return m_PTo; }
}
