/*
 * Immutable event pairing a WifiNetwork with a boolean result flag; both are fixed in the
 * constructor and never change afterwards.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

public class OMFindThemisStatusResultEvent extends OMEvent {
    protected final WifiNetwork network;
    /**
     * True when a Themis status was found for the network; read through isThemisStatusFound.
     */
    protected final boolean themisStatusFound;

    public OMFindThemisStatusResultEvent(WifiNetwork network, boolean themisStatusFound) {
        this.network = network;
        this.themisStatusFound = themisStatusFound;
    }

    public WifiNetwork getNetwork() {
        return network;
    }

    public boolean isThemisStatusFound() {
        return themisStatusFound;
    }
}
