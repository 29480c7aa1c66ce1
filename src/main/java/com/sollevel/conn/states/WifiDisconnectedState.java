/*
 * Completes a Wi-Fi disconnect on entry. For an open-access auth record it first collects a
 * session stop record, passing true where the disconnecting state passes false. It then resets the
 * network's auth-record iteration, broadcasts DISCONNECTED as a connection state, a wifi
 * connectivity change and a result with reason zero, and posts DisconnectDoneEvent. A null payload
 * skips everything except that event, which is then posted with no network.
 */
package com.sollevel.conn.states;

import app.events2.EventCenter;
import app.connect.model.ConnectivityState;
import app.network.ConnectionManager;
import app.network.result.DisableNetworkEvent;
import app.wifi.WifiNetwork;
import app.oaa.OpenAccessAuthenticator;
import app.oaa.storage.OaaUtils;

import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

public class WifiDisconnectedState extends ConnectionState {


    public WifiDisconnectedState(ConnectionManager connectionManager) {
        super("WifiDisconnectedState", connectionManager);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLog.debug(logTag, getName(), " enter");
        DisableNetworkEvent payload = (DisableNetworkEvent) getPayload();
        if (payload == null) {
            ConnectionLog.error(logTag, "received null payload instance during wifi disconnected state");
            super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), null));
            return;
        }

        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        if (OaaUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            String sessionId = connectionManager.getCurrentSessionId();
            OpenAccessAuthenticator.getInstance(appContext).collectSessionStopRecord(wifiNetwork, sessionId, true);
        }
        processDisconnected(payload);
    }

    protected void processDisconnected(DisableNetworkEvent failureEvent) {
        WifiNetwork wifiNetwork = (WifiNetwork) failureEvent.getNetwork();
        wifiNetwork.resetAuthRecordIteration();
        broadcastConnectionEvent(app.connect.model.ConnectionState.DISCONNECTED, wifiNetwork);
        // Unlike the other broadcasts, this connectivity event goes straight through EventCenter,
        // with the transport named wifi.
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectivityState.DISCONNECTED, "wifi"));
        broadcastConnectionResultEvent(app.connect.model.ConnectionState.DISCONNECTED, wifiNetwork, 0);

        super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), wifiNetwork));
    }
}
