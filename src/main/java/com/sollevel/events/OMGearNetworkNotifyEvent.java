/*
 * Adds nothing of its own; the SSID goes straight to the OMGearEvent constructor.
 */
package com.sollevel.events;

/**
 * Sent when the paired wearable is notified of a network, named by its SSID.
 */
public class OMGearNetworkNotifyEvent extends OMGearEvent {

    public OMGearNetworkNotifyEvent(String ssid) {
        super(ssid);
    }
}
