/*
 * Immutable event pairing a WifiNetwork with a ConnectTrigger before login; both are fixed in the
 * constructor and returned unchanged.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;
import app.connect.model.ConnectTrigger;

public class OMPreLoginEvent extends OMEvent {

    private final WifiNetwork wifiNetwork;
    /**
     * Holds the ConnectTrigger passed in as conMode, despite the field's name.
     */
    private final ConnectTrigger connectionMode;

    public OMPreLoginEvent(WifiNetwork wifiNetwork, ConnectTrigger conMode) {
        this.wifiNetwork = wifiNetwork;
        connectionMode = conMode;
    }

    public ConnectTrigger getConnectionMode() {
        return connectionMode;
    }

    /*
     * @return the wifiNetwork
     */
    public WifiNetwork getWifiNetwork() {
        return wifiNetwork;
    }
}
