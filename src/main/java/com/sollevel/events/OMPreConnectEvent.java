/*
 * Immutable event pairing a WifiNetwork with the ConnectTrigger for the connection attempt; both
 * references are fixed in the constructor.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;
import app.connect.model.ConnectTrigger;

public class OMPreConnectEvent extends OMEvent {
    private final WifiNetwork wifiNetwork;
    /**
     * Named connectionMode, but holds the ConnectTrigger passed in as conMode.
     */
    private final ConnectTrigger connectionMode;

    public OMPreConnectEvent(WifiNetwork network, ConnectTrigger conMode) {
        wifiNetwork = network;
        connectionMode = conMode;
    }

    public ConnectTrigger getConnectionMode() {
        return connectionMode;
    }

    /**
     * @return the wifiNetwork
     */
    public WifiNetwork getWifiNetwork() {
        return wifiNetwork;
    }

}
