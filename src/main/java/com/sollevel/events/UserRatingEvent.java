/*
 * Holds a user's rating of a network, identified by BSSID, SSID and NetworkType, exposed through
 * read-only getters.
 */
package com.sollevel.events;

import app.connect.model.NetworkType;

/**
 * Contains information regarding a user's rating of a specific network/BSSID
 */
public class UserRatingEvent extends OMEvent {

    private String bssid;
    private String ssid;
    /**
     * Rating is a plain int; the class puts no range on it.
     */
    private int rating;
    private NetworkType networkType;

    public String getBssid() {
        return bssid;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public int getRating() {
        return rating;
    }

    public String getSsid() {
        return ssid;
    }
}
