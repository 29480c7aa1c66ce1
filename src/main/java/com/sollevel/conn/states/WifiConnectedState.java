/*
 * Completes a successful WiFi connection. It marks the SSID connected and may start an open-access
 * auth request. It closes the connection record in the accumulators with status 1 and the event's
 * status code. It then broadcasts CONNECTED, the connection result, a POI update and ONLINE
 * connectivity, and finally promotes the network.
 */
package com.sollevel.conn.states;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectivityState;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.network.result.ConnectionStatusExtraEvent;
import app.oaa.OpenAccessAuthenticator;
import app.oaa.storage.OaaUtils;
import app.util.TimeUtil;
import app.wifi.WifiNetwork;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * State entered once connected to a WiFi network.
 */
public class WifiConnectedState extends com.sollevel.conn.states.ConnectionState {

    public WifiConnectedState(ConnectionManager conn) {
        super("WifiConnectedState", conn);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionStatusExtraEvent cs = (ConnectionStatusExtraEvent)getPayload();
        // A null payload is only logged, so nothing is recorded or broadcast for it; a payload of
        // another type throws ClassCastException in the cast above.
        if (cs == null)
            ConnectionLog.e(ownerName, "received null payload in wificonnected state");
        else
            processConnected(cs);
    }

    /**
     * Process the connected event
     */
    protected void processConnected(ConnectionStatusExtraEvent cs) {

        WifiNetwork network = (WifiNetwork)cs.getNetwork();
        connectionManager.updateConnected(network.getSSID());

        int statusCode = cs.getConnectionStatusCode();

        // upload the records of failed open access sessions
        OpenAccessAuthenticator.getInstance(appContext).uploadFailedSessionRecords();
        // The open-access auth request is skipped for status codes 14407, 23000 and 27052, and for
        // auth records that are not open access; for example, 21050 with an open-access record
        // does send it.
        if (statusCode != 14407 &&
                statusCode != 23000 &&
                statusCode != 27052 &&
                OaaUtils.isOpenAccess(network.getCurrentAuthRecord())) {

            // auth request for an open access network
            OpenAccessAuthenticator.getInstance(appContext).performAuthRequest(network, connectionManager.getCurrentSessionId());
        }

        // For 21050 the X8021 group under Authentication is also closed with status 1 and its own
        // end times, but only when both groups exist; the top-level record below is written for
        // every status code.
        if (statusCode == 21050) {
            AccumulatorGroup authAccGrp = super.getAccumulator().getAccumulator("Authentication");
            if (authAccGrp != null) {
                AccumulatorGroup x8021AuthAccumGroup = authAccGrp.getAccumulator(AuthMethod.X8021.toString());
                if (x8021AuthAccumGroup != null) {
                    super.setConnectionStatus(x8021AuthAccumGroup, 1, statusCode);
                    LeafAccumulator ceLeafAccum = new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime());
                    x8021AuthAccumGroup.addLeafAccumulator(ceLeafAccum);
                    LeafAccumulator ceMillisLeafAccum = new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
                    x8021AuthAccumGroup.addLeafAccumulator(ceMillisLeafAccum);
                }
            }
        }
        // The event's extra object is passed through unchanged as the broadcast's extra data.
        Object extra = cs.getExtra();
        super.setConnectionStatus(1, statusCode);
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        broadcastConnectionEvent(app.connect.model.ConnectionState.CONNECTED, network, statusCode, extra);
        broadcastConnectionResultEvent(app.connect.model.ConnectionState.CONNECTED, network, statusCode);

        connectionManager.broadcastPoiUpdateEvent(network);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectivityState.ONLINE, "wifi"));

        // Promotion comes last, after all broadcasts have gone out.
        recordConnectionEvent(network, ConnectionManager.SwitchAction.PROMOTE);
    }
}
