/*
 * Immutable event carrying one WifiNetwork reference, set once in the constructor and read back
 * through getNetwork.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

public class OMFindThemisStatusEvent extends OMEvent {
    protected final WifiNetwork network;

    public OMFindThemisStatusEvent(WifiNetwork network) {
        this.network = network;
    }

    public WifiNetwork getNetwork() {
        return network;
    }
}
