/*
 * GEAR event that only carries an SSID, stored by the OMGearEvent constructor.
 */
package com.sollevel.events;

public class OMGearNetworkConnectEvent extends OMGearEvent {

    public OMGearNetworkConnectEvent(String ssid) {
        super(ssid);
    }
}
