/*
 * Begins a Wi-Fi disconnect on entry and leaves the finish to a WifiDisconnectedEvent. With a
 * DisableNetworkEvent it broadcasts DISCONNECTING and collects an open-access session stop record,
 * passing false. On Android 10 or later it then asks NetworkTransportHelper to re-evaluate; on
 * older versions it removes or disables the config, or disconnects. The event may also ask for the
 * network to be disabled. The WifiDisconnectedEvent is posted right away for a WifiPayload, or
 * from onTimeout for a DisableNetworkEvent.
 */
package com.sollevel.conn.states;

import android.os.Build;

import app.connect.model.ConnectTrigger;
import app.network.ConnectionManager;
import app.network.NetworkTransportHelper;
import app.network.result.DisableNetworkEvent;
import app.wifi.WifiNetwork;
import app.wifi.WifiStateMachine;
import app.wifi.payload.WifiPayload;
import app.oaa.OpenAccessAuthenticator;
import app.oaa.storage.OaaUtils;
import app.util.DeviceIdentifier;

import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;

public class WifiDisconnectingState extends ConnectionState {

    /**
     * Class constructor
     *
     * @param connectionManager The manager to whom this state belongs
     */
    public WifiDisconnectingState(ConnectionManager connectionManager) {
        super("WifiDisconnectingState", connectionManager);
    }

    private void disconnectNetwork(DisableNetworkEvent disableWifiEvent) {
        WifiStateMachine wifiSM = super.getWifiSM();
        WifiNetwork wifiNetwork = (WifiNetwork) disableWifiEvent.getNetwork();
        broadcastConnectionEvent(app.connect.model.ConnectionState.DISCONNECTING, wifiNetwork);
        if (OaaUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            String sessionId = connectionManager.getCurrentSessionId();
            OpenAccessAuthenticator.getInstance(appContext)
                    .collectSessionStopRecord(wifiNetwork, sessionId, false);
        }

        // Android 10 and later
        if (DeviceIdentifier.getAndroidSdkVersion() >=
                Build.VERSION_CODES.Q) {
            NetworkTransportHelper networkTransportHelper = NetworkTransportHelper.getInstance(appContext);
            if (networkTransportHelper != null) {
                // Apart from the optional disable below, the Wi-Fi state machine gets no removal
                // or disconnect call on this path.
                networkTransportHelper.evaluate(false);
            }
        } else {
            // Removal needs both a link that is connected or connecting and permission from the
            // manager; otherwise a plain disconnect is issued.
            if (wifiSM.isConnectedOrConnecting()
                    && connectionManager.removeNetworkConfigAllowed(wifiNetwork)) {
                wifiSM.removeNetworkConfigOrDisable(wifiNetwork);
            } else {
                ConnectionLog.info(logTag, "disconnecting from current network");
                wifiSM.disconnect();
            }
        }
        // When the event asks for it, disabling runs after the disconnect step on every SDK level.
        if (disableWifiEvent.disablenetwork()) {
            wifiSM.disableNetwork(wifiNetwork);
        }
    }


    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLog.debug(logTag, getName(), " enter");
        Payload payload = super.getPayload();
        if (payload == null) {
            ConnectionLog.error(logTag, "received null payload during disconnection start");
            // Returns without posting anything, and a later onTimeout also does nothing for a null
            // payload.
            return;
        }
        if (payload instanceof DisableNetworkEvent) {
            disconnectNetwork((DisableNetworkEvent) payload);
        } else if (payload instanceof WifiPayload) {
            ConnectionLog.info(logTag, "received WifiLinkPayload for WifiDisconnectingState, will get connection mode from ConnMgr");
            WifiNetwork wifiNetwork = ((WifiPayload) payload).getWifiNetwork();
            // A WifiPayload skips all disconnect calls and posts WifiDisconnectedEvent at once
            // with the manager's connect mode.
            sendWifiDisconnectedEvent(wifiNetwork, connectionManager.getConnectMode());
        } else {
            ConnectionLog.error(logTag,
                    String.format("received unknown payload %s during connection initiation",
                            payload.getClass().getSimpleName()));
        }
    }


    @Override
    public void onTimeout() {
        // Only a DisableNetworkEvent posts the disconnected event here; other payloads post
        // nothing on timeout.
        super.onTimeout();
        Payload payload = super.getPayload();
        if (payload == null) {
            ConnectionLog.error(logTag, "received null payload during disconnection start");
            return;
        }
        if (payload instanceof DisableNetworkEvent) {
            WifiNetwork wifiNetwork = (WifiNetwork) ((DisableNetworkEvent) payload).getNetwork();
            sendWifiDisconnectedEvent(wifiNetwork, connectionManager.getConnectMode());
        }
    }

    /**
     * The stop record passes true here, and the posted event carries this state's accumulator.
     */
    protected void sendWifiDisconnectedEvent(WifiNetwork wifiNetwork, ConnectTrigger connectMode) {
        if (OaaUtils.isOpenAccess(wifiNetwork.getCurrentAuthRecord())) {
            String sessionId = connectionManager.getCurrentSessionId();
            OpenAccessAuthenticator.getInstance(appContext)
                    .collectSessionStopRecord(wifiNetwork, sessionId, true);
        }
        StateMachineEvent event = new WifiDisconnectedEvent(wifiNetwork, connectMode);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }
}
