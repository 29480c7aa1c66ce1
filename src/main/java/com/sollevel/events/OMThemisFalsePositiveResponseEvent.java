/*
 * Immutable event holding one WifiNetwork, set in the constructor and returned unchanged by
 * getNetwork.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

public class OMThemisFalsePositiveResponseEvent extends OMEvent {
    private final WifiNetwork network;

    public OMThemisFalsePositiveResponseEvent(WifiNetwork wifiNetwork) {
        this.network = wifiNetwork;
    }

    public WifiNetwork getNetwork() {
        return network;
    }
}
