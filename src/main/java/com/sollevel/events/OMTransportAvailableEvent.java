/*
 * Event holding the NetworkHolder for a transport network that became available, set in the
 * constructor and read through getTransportNetwork.
 */
package com.sollevel.events;

import app.network.NetworkHolder;

/**
 * Event denoting a transport network was available
 */
public class OMTransportAvailableEvent extends OMEvent {

    private NetworkHolder transportNetwork;

    public OMTransportAvailableEvent(NetworkHolder networkHolder) {
        transportNetwork = networkHolder;
    }

    public NetworkHolder getTransportNetwork() {
        return transportNetwork;
    }
}
