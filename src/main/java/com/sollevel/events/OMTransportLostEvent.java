/*
 * Event holding the NetworkHolder for a transport network that was lost, set in the constructor
 * and read through getTransportNetwork.
 */
package com.sollevel.events;

import app.network.NetworkHolder;

/**
 * Event denoting a transport network was lost
 */
public class OMTransportLostEvent extends OMEvent {
    private NetworkHolder transportNetwork;

    public OMTransportLostEvent(NetworkHolder networkHolder) {
        transportNetwork = networkHolder;
    }

    public NetworkHolder getTransportNetwork() {
        return transportNetwork;
    }
}
