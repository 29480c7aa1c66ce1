/*
 * Immutable event pairing a probe ConnectionState with the NetworkConnection it concerns. Both are
 * set in the constructor and read through getters.
 */
package com.sollevel.events;

import app.network.NetworkConnection;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;

public class ThemisProbeEvent extends OMEvent {
    private final ConnectionState status;
    private final NetworkConnection network;

    /**
     * @param probeStatus
     * @param connection
     */
    public ThemisProbeEvent(ConnectionState probeStatus, NetworkConnection connection, ConnectTrigger trigger) {
        status = probeStatus;
        // A null connection is accepted and stored as null, so getNetwork may return null.
        network = connection;
        NetworkType networkType = (network != null) ? network.getNetworkType() : NetworkType.Undefined;
    }

    public NetworkConnection getNetwork() {
        return network;
    }

    public ConnectionState getStatus() {
        return status;
    }
}
