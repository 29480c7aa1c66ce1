/*
 * Carries the SSID and BSSID of a network that needed a login after all. Both strings are fixed at
 * construction.
 */
package com.sollevel.events;

/**
 * Reports a network that looked open but turned out to need a login.
 */
public class OMFalsePositiveEvent extends OMEvent {
    private final String ssid;
    private final String bssid;

    public OMFalsePositiveEvent(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }
}
