package com.sollevel.events;

/**
 * Base OM event class for GEAR functionality.
 *
 */

public class OMGearEvent extends OMEvent {

    /**
     * Stays null when the no-argument constructor is used.
     */
    protected String ssid;

    public OMGearEvent() {
    }

    public OMGearEvent(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

}
