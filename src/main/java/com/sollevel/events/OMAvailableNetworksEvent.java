/*
 * Event that delivers a NetworkCollection together with the kind of update that produced it, so
 * listeners can handle a finished scan differently from a status or assessment change.
 */
package com.sollevel.events;

import app.network2.NetworkCollection;

public class OMAvailableNetworksEvent extends OMEvent {

    // Enumeration which allows the type of network list update to be specified
    public enum NetworkUpdateType {
        ScanCompleted, ConnectionStatusUpdate, AssessmentUpdate, ProvisionCompleted
    }

    /**
     * These fields are protected and final, so subclasses can read them but not reassign them.
     */
    protected final NetworkCollection networkList;
    protected final NetworkUpdateType updateType;

    public OMAvailableNetworksEvent(NetworkCollection networkList, NetworkUpdateType updateType) {
        this.networkList = networkList;
        this.updateType = updateType;
    }

    public NetworkCollection getNetworkList() {
        return networkList;
    }

    public NetworkUpdateType getUpdateType() {
        return updateType;
    }
}
