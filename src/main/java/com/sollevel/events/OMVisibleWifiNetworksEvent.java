package com.sollevel.events;

import app.wifi.WifiNetwork;

import java.util.List;

/**
 * Contains a list of visible WiFi networks on the device
 */
public class OMVisibleWifiNetworksEvent extends OMConnectionAnalyticsBaseEvent {
    /**
     * Never assigned in this class, so the getter returns null unless something outside sets it.
     */
    private List<WifiNetwork> listOfNetworks = null;

    public List<WifiNetwork> getListOfNetworks() {
        return listOfNetworks;
    }
}
