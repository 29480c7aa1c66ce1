package com.sollevel.auth.fhis.db;

/**
 * Mutable holder for an SSID and BSSID pair. Both are null until set.
 */
public final class WifiIdentity 
{
	private String ssid;
	
	private String bssid;
	
	/**
	 * @return the bssid
	 */
	public String getBssid() {
		return bssid;
	}

	/**
	 * @return the ssid
	 */
	public String getSsid() {
		return ssid;
	}

	/**
	 * @param bssid the bssid to set
	 */
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	/**
	 * @param ssid the ssid to set
	 */
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
}
