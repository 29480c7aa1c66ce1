package com.sollevel.events;

/**
 * Event to notify if a wifi network is added to the exclusive list or not
 */
public class OMWiFiNetworkExclusiveChangeEvent extends OMEvent {

    /**
     * Names one SSID together with whether it is on the exclusive list.
     */
    private String ssid;
    private boolean exclusiveOn;

    public OMWiFiNetworkExclusiveChangeEvent(String ssid, boolean isExclusiveOn) {
        this.ssid = ssid;
        exclusiveOn = isExclusiveOn;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isExclusiveOn() {
        return exclusiveOn;
    }
}
