/*
 * Immutable event holding one WifiNetwork, assigned once in the constructor and returned unchanged
 * by getNetwork.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

public class OMIgnoreConnectEvent extends OMEvent {

    private final WifiNetwork network;

    public OMIgnoreConnectEvent(WifiNetwork wifiNetwork) {
        network = wifiNetwork;
    }

    public WifiNetwork getNetwork() {
        return network;
    }
}
