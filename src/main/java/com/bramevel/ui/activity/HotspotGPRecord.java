package com.bramevel.ui.activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Record of Google Places API returned data
 */
class HotspotGPRecord {

	static private final String TAG = "HotspotGPRecord";

	/**
	 * This is an inner class, so it needs a record instance (record.new OpenHours()). Times hold
	 * display text such as "9:30am", and either time may be null. For a day with several periods,
	 * openTime leads with the earlier ones, e.g. "9:00am 12:00pm, 1:00pm".
	 */
	public class OpenHours {
		public String openTime;
		public String closeTime;
	}

	private String mDetailReference;
	/**
	 * Both maps start empty, but reset() sets them to null, so getters and toString can meet a
	 * null map.
	 */
	private Map<String, String>mPhotoReferenceMap= new HashMap<>();
	private String mIsOpenNow;
	private String mFormattedAddress;
	private String mPhone;
	private Map<String, OpenHours>mOpenHoursMap= new HashMap<String, OpenHours>();
	private String mWebsite;
	private String mStatus;

	public HotspotGPRecord() {

	}

	/**
	 * Builds a readable form of the opening hours map.
	 * @param map
	 * @return the text, or null if the map is null
	 */
	public String getOpenHoursMapString(Map<String, OpenHours> map) {
		// Entries come in HashMap order, which is unspecified. For {"1": 9:00am–5:00pm} this gives
		// "Day 1 9:00am 5:00pm; ". A null map gives null, and an empty map gives "".
		String hoursString = null;
		if (map != null) {
			StringBuilder b = new StringBuilder();
			for (String key : map.keySet()) {
				b.append("Day ");
				b.append(key);
				b.append(" ");

				OpenHours openHour = map.get(key);
				b.append(openHour.openTime);
				b.append(" ");
				b.append(openHour.closeTime);
				b.append("; ");
			}
			hoursString = b.toString();
		}
		return hoursString;
	}
	
	/**
	 * Builds a readable form of the photo reference map.
	 * @param map
	 * @return the text, or null if the map is null
	 */
	public String getPhotoReferenceMapString(Map<String, String> map) {
		String reference = null;
		if (map != null) {
			StringBuilder b = new StringBuilder();
			// Same format as the hours text: {"r1": "a1"} gives "Reference r1 a1; ".
			for (String key: map.keySet()) {
				b.append("Reference ");
				b.append(key);
				b.append(" ");
				b.append( map.get(key));
				b.append("; ");
			}
			reference =  b.toString();
		}
		return reference;
	}

	/**
	 * @return the mDetailReference
	 */
	public String getmDetailReference() {
		return mDetailReference;
	}


	/**
	 * @return the mFormattedAddress
	 */
	public String getmFormattedAddress() {
		return mFormattedAddress;
	}


	/**
	 * @return the mIsOpenNow
	 */
	public String getmIsOpenNow() {
		return mIsOpenNow;
	}


	/**
	 * @return the mOpenHoursMap
	 */
	public Map<String, OpenHours> getmOpenHoursMap() {
		// Returns the stored map itself, so caller changes show up in this record.
		return mOpenHoursMap;
	}


	/**
	 * @return the mPhone
	 */
	public String getmPhone() {
		return mPhone;
	}


	/**
	 * @return the mPhotoReferenceMap
	 */
	public Map<String, String> getmPhotoReferenceMap() {
		return mPhotoReferenceMap;
	}


	/**
	 * @return the mStatus
	 */
	public String getmStatus() {
		return mStatus;
	}


	/**
	 * @return the mWebsite
	 */
	public String getmWebsite() {
		return mWebsite;
	}


	/**
	 * Reset all Entities
	 */
	public void reset() {
		// The maps are set to null, not cleared, so a map handed out earlier keeps its contents.
		mIsOpenNow = null;
		mDetailReference = null;
		mPhotoReferenceMap = null;
		mFormattedAddress = null;
		mPhone = null;
		mOpenHoursMap = null;
		mWebsite = null;
		mStatus = null;
	}

	/**
	 * @param mDetailReference the mDetailReference to set
	 */
	public void setmDetailReference(String mDetailReference) {
		this.mDetailReference = mDetailReference;
	}


	/**
	 * @param mFormattedAddress the mFormattedAddress to set
	 */
	public void setmFormattedAddress(String mFormattedAddress) {
		this.mFormattedAddress = mFormattedAddress;
	}


	/**
	 * @param mIsOpenNow the mIsOpenNow to set
	 */
	public void setmIsOpenNow(String mIsOpenNow) {
		this.mIsOpenNow = mIsOpenNow;
	}


	/**
	 * @param mOpenHoursMap the mOpenHoursMap to set
	 */
	public void setmOpenHoursMap(Map<String, OpenHours> mOpenHoursMap) {
		this.mOpenHoursMap = mOpenHoursMap;
	}


	/**
	 * @param mPhone the mPhone to set
	 */
	public void setmPhone(String mPhone) {
		this.mPhone = mPhone;
	}


	/**
	 * @param mPhotoReferenceMap the mPhotoReferenceMap to set
	 */
	public void setmPhotoReferenceMap(Map<String, String> mPhotoReferenceMap) {
		this.mPhotoReferenceMap = mPhotoReferenceMap;
	}


	/**
	 * @param mStatus the mStatus to set
	 */
	public void setmStatus(String mStatus) {
		this.mStatus = mStatus;
	}


	/**
	 * @param mWebsite the mWebsite to set
	 */
	public void setmWebsite(String mWebsite) {
		this.mWebsite = mWebsite;
	}


	@Override
	public String toString() {
		// A null map prints as "null".
		return "HotspotGPRecord [mIsOpenNow=" + mIsOpenNow
				+ ", mDetailReference=" + mDetailReference
				+ ", mPhotoReferenceMap=" + getPhotoReferenceMapString(mPhotoReferenceMap) + 
				 ", mFormattedAddress=" + mFormattedAddress
				+ ", mPhone=" + mPhone + ", mOpenHoursMap=" + getOpenHoursMapString(mOpenHoursMap)
				+ ", mWebsite=" + mWebsite + ", mStatus=" + mStatus + "]";
	}
	
}
