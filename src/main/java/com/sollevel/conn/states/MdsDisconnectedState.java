/*
 * Marks the mobile network as disconnected. onEnter broadcasts DISCONNECTED for the payload's
 * MdsNetwork, then posts a DisconnectDoneEvent carrying the payload's connection mode and that
 * network.
 */
package com.sollevel.conn.states;

import app.network.ConnectionManager;
import app.net.mds.MdsNetwork;
import app.network.login.AuthNetworkEvent;

import com.sollevel.conn.events.DisconnectDoneEvent;

public class MdsDisconnectedState extends ConnectionState
{

    public MdsDisconnectedState(ConnectionManager connectionManager)
    {
        super("MdsDisconnectedState", connectionManager);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        final AuthNetworkEvent payload =
            (AuthNetworkEvent) getPayload();
        final MdsNetwork network = payload != null ? (MdsNetwork) payload
                .getNetwork() : null;
        broadcastConnectionEvent(app.connect.model.ConnectionState.DISCONNECTED, network);
        postEvent(new DisconnectDoneEvent(payload.getConnectionMode(), network));
    }

}
