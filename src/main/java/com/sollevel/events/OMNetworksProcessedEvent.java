/*
 * Immutable event pairing a NetworkCollection with an int no-connect reason code; both are stored
 * as given.
 */
package com.sollevel.events;

import app.network2.NetworkCollection;

public class OMNetworksProcessedEvent extends OMEvent {
    protected final NetworkCollection networkList;
    /**
     * Plain int code; the event gives it no meaning and does not check its range.
     */
    protected final int noConnectReason;

    public OMNetworksProcessedEvent(NetworkCollection networkList, int noConnectReason) {
        this.networkList = networkList;
        this.noConnectReason = noConnectReason;
    }

    public NetworkCollection getNetworkList() {
        return networkList;
    }

    public int getNoConnectReason() {
        return noConnectReason;
    }

}
