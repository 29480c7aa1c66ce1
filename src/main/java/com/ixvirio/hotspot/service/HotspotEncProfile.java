package com.ixvirio.hotspot.service;

/*
 * Holds the SSID, BSSID and key of a network profile.
 *  
 */
public class HotspotEncProfile {
    private String mSsid = "";
    private String mBssid = "";
    private String mKey = "";

    /**
     * Arguments are stored as given, so a null replaces the "" defaults.
     */
    public HotspotEncProfile(String ssid, String bssid, String key) {
        mSsid = ssid;
        mBssid = bssid;
        mKey = key;
    }

    public String getBssid() {
        return mBssid;
    }

    public String getKey() {
        return mKey;
    }

    public String getSsid() {
        return mSsid;
    }
}
