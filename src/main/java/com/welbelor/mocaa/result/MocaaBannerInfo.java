/*
 * Holds one banner's fields, fixed at construction, and round-trips them through a Bundle.
 * toBundle writes each field under a snake_case key, and the Bundle constructor reads the same
 * keys back into the main constructor. Dates cross as epoch milliseconds. Both ends must use the
 * same key names, because a key renamed on one side only reads back as 0, null or false.
 */
package com.welbelor.mocaa.result;

import android.os.Bundle;

import java.util.Date;

/**
 * One banner of the banner list (/contents/banner). It travels to HostActivity as a Bundle.
 * Banner types are MocaaConst.kBANNER_TYPE_IMAGE ("BNT001") and kBANNER_TYPE_HTML ("BNT002").
 */
public class MocaaBannerInfo {
	private final int bannerId;
	private final String bannerCode;
	private final String bannerType;
	private final String bannerName;
	private final String content;
	private final String link;
	private final Date startDate;
	private final Date endDate;
	private final boolean isCloseCheckbox;
	private final int priority;

	public MocaaBannerInfo(int bannerId, String bannerCode, String bannerType, String bannerName, String content, String link, Date startDate, Date endDate, boolean isCloseCheckbox, int priority) {
		this.bannerId = bannerId;
		this.bannerCode = bannerCode;
		this.bannerType = bannerType;
		this.bannerName = bannerName;
		this.content = content;
		this.link = link;
		this.startDate = startDate;
		this.endDate = endDate;
		this.isCloseCheckbox = isCloseCheckbox;
		this.priority = priority;
	}

	/** Reads back what toBundle wrote. */
	public MocaaBannerInfo(Bundle bundle) {
		// A key absent from the Bundle reads as 0, null or false, so a missing start_date or
		// end_date becomes a Date at epoch millisecond 0 rather than null.
		this(bundle.getInt("banner_id"), bundle.getString("banner_code"), bundle.getString("banner_type"),
				bundle.getString("banner_name"), bundle.getString("content"), bundle.getString("link"),
				new Date(bundle.getLong("start_date")), new Date(bundle.getLong("end_date")),
				bundle.getBoolean("is_close_checkbox"), bundle.getInt("priority"));
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("banner_id", bannerId);
		bundle.putString("banner_code", bannerCode);
		bundle.putString("banner_type", bannerType);
		bundle.putString("banner_name", bannerName);
		bundle.putString("content", content);
		bundle.putString("link", link);
		// startDate and endDate must be non-null here, because getTime is called on them; the
		// dates and the link have no getters, so the Bundle is the only way out for them.
		bundle.putLong("start_date", startDate.getTime());
		bundle.putLong("end_date", endDate.getTime());
		bundle.putBoolean("is_close_checkbox", isCloseCheckbox);
		bundle.putInt("priority", priority);
		return bundle;
	}

	public int getBannerId() {
		return bannerId;
	}

	public String getBannerCode() {
		return bannerCode;
	}

	public String getBannerType() {
		return bannerType;
	}

	public String getBannerName() {
		return bannerName;
	}

	/** The URL the banner page opens. */
	public String getContent() {
		return content;
	}

	public boolean getIsCloseCheckbox() {
		return isCloseCheckbox;
	}

	public int getPriority() {
		return priority;
	}
}
