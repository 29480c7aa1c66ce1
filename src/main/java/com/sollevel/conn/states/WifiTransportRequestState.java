/*
 * Requests Wi-Fi as the network transport and starts an internet check once that transport is
 * available. On entry it subscribes listeners for transport available and lost events, tells the
 * manager a connection switch is under way, and calls requestNetwork. An AVAILABLE status starts
 * the check right away; otherwise the first available event starts it. The transportHandled flag,
 * shared by onEnter and both listeners, allows one check per available transport and is cleared
 * when the transport is lost. The listeners are removed on exit.
 */
package com.sollevel.conn.states;

import android.net.Network;

import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.connect.model.TransportNetwork;
import app.network.ConnectionManager;
import app.network.NetworkHolder;
import app.network.NetworkTransportHelper;
import app.network.result.DefaultNetworkEvent;
import app.wifi.WifiNetwork;
import app.wifi.WifiUtil;
import app.permission.PermissionManager;
import app.profile.ConfigManager;
import app.util.AppConfig;
import app.util.ConnectConfig;
import app.util.WebProbeInfo;

import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WaitForAppForegroundEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

public class WifiTransportRequestState extends ConnectionState {

    /**
     * Stored so onExit can unsubscribe the same instances; set back to null on unsubscribe.
     */
    private TransportAvailableListener availableListener;
    private TransportLostListener lostListener;
    /**
     * True once an internet check has started for the current transport. Cleared on entry and when
     * the transport is lost.
     */
    private boolean transportHandled;
    private NetworkTransportHelper networkTransportHelper;
    /**
     * Network from the entry payload, used by the available listener's WIFI_TRANSPORT_AVAILABLE
     * broadcast.
     */
    private WifiNetwork network;

    public WifiTransportRequestState(ConnectionManager connectionManager) {
        super("WifiTransportRequestState", connectionManager);
    }

    // Emit an I'm Online connectivity check.
    private void startInternetCheck() {

        // Reads the payload again, so the network and connect mode come from the current payload
        // rather than the stored field.
        DefaultNetworkEvent payload = (DefaultNetworkEvent) getPayload();
        if (payload == null) {
            ConnectionLog.error(logTag, "received null payload - failure to start internet check");
            return;
        }

        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        String ssid = wifiNetwork.getSSID();
        PermissionManager pmgr = PermissionManager.getInstance(appContext);
        // Waits for the foreground only when both conditions hold: the SSID fails validation and
        // background location permission is missing. A valid SSID or the permission goes straight
        // to the probe.
        if (!WifiUtil.isValidSSID(ssid)
                && !pmgr.hasBackgroundLocationPermission()) {
            ConnectionLog.info(logTag, "post WaitForAppForegroundEvent, as SSID name is not known");
            StateMachineEvent event = new WaitForAppForegroundEvent(wifiNetwork,
                    payload.getConnectionMode());
            event.setAccumulator(super.getAccumulator());
            super.postEvent(event);
        } else {
            PreAmIonEvent preAmIonEvent = new PreAmIonEvent(payload.getConnectionMode(),
                    wifiNetwork);
            ArrayList<WebProbeInfo> probeInfoList = ConfigManager.getInstance(appContext)
                    .getAmIOnList();
            // A null configured list is replaced by a single entry built from the configured AmIOn
            // URL, the app response and the app name.
            if (probeInfoList == null) {
                ConnectionLog.error(logTag,
                        "no AmIOn entry configured, getting default config");
                probeInfoList = createDefaultAmIonList();
            }
            if (probeInfoList != null) {
                preAmIonEvent.setAmIOnConfig(probeInfoList);
            }
            preAmIonEvent.setAccumulator(super.getAccumulator());
            super.postEvent(preAmIonEvent);
        }
    }

    private void subscribeTransportEvents() {
        // New instances replace the fields on each call, so the previous ones must already be
        // unsubscribed or their references are lost.
        availableListener = new TransportAvailableListener();
        lostListener = new TransportLostListener();
        EventCenter.getInstance()
                .subscribe(OMTransportAvailableEvent.class, availableListener);
        EventCenter.getInstance()
                .subscribe(OMTransportLostEvent.class, lostListener);
    }

    private void unsubscribeTransportEvents() {
        EventCenter.getInstance().unsubscribe(availableListener);
        EventCenter.getInstance().unsubscribe(lostListener);
        availableListener = null;
        lostListener = null;
    }

    private ArrayList<WebProbeInfo> createDefaultAmIonList() {
        ArrayList<WebProbeInfo> list = new ArrayList<WebProbeInfo>();
        list.add(new WebProbeInfo(ConfigManager.getInstance(appContext).getAmIOnUrl(),
                AppConfig.getAmIOnResponse(), ConnectConfig.appName));
        return list;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Cleared before the null check, so every entry starts with no check recorded.
        transportHandled = false;
        DefaultNetworkEvent payload = (DefaultNetworkEvent) getPayload();
        if (payload == null) {
            ConnectionLog.error(logTag, "received null payload in WifiTransportRequestState");
            // With a null payload no listeners are subscribed and no transport is requested.
            return;
        }

        // Transport events will manage execution flow from here on.
        subscribeTransportEvents();

        // Get the Wi-Fi network from the payload.
        network = (WifiNetwork) payload.getNetwork();

        // Advise the connection manager.
        connectionManager.notifyConnectionSwitch();

        // Request transport to Wi-Fi for the switch.
        networkTransportHelper = getNetworkTransportHelper();
        // Without a helper nothing is requested, and only the subscribed listeners can start the
        // check.
        if (networkTransportHelper != null) {
            NetworkTransportHelper.RequestStatus result =
                    networkTransportHelper.requestNetwork(TransportNetwork.TRANSPORT_NETWORK_WIFI);

            // If the transport is already available, no available event may arrive, so the check
            // is started directly. transportHandled is set, so a later available event does not
            // start a second check.
            if (result == NetworkTransportHelper.RequestStatus.AVAILABLE) {
                // manually trigger network-available logic
                transportHandled = true;
                startInternetCheck();
            } else {
                ConnectionLog.info(logTag, "Request network transport to Wi-Fi");
            }
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // Unsubscribing on exit stops this visit's listeners from acting on later transport
        // events.
        unsubscribeTransportEvents();
    }

    // Receive an available Wi-Fi network event so that the class may emit a captive portal
    // check.
    private class TransportAvailableListener extends OMEventReceiver<OMTransportAvailableEvent> {
        @Override
        public void onEvent(OMTransportAvailableEvent event) {
            // Once a check has started, further available events are ignored until a lost event
            // clears the flag.
            if ((event != null) && transportHandled == false) {
                NetworkHolder transport = event.getTransportNetwork();
                if (transport != null) {
                    Network androidNetwork = transport.getNetwork();
                    ConnectionLog.info(logTag, "onAvailable:", androidNetwork);
                    broadcastConnectionEvent(app.connect.model.ConnectionState.WIFI_TRANSPORT_AVAILABLE, network);

                    // Start the captive portal internet verification step.
                    startInternetCheck();
                    transportHandled = true;
                } else {
                    ConnectionLog.error(logTag, "invalid active transport");
                }
            }
        }
    }

    // Reset the handled flag when the transport is lost.
    private class TransportLostListener extends OMEventReceiver<OMTransportLostEvent> {
        @Override
        public void onEvent(OMTransportLostEvent event) {
            if (event != null) {
                // Clearing the flag lets the next available event start a fresh internet check.
                transportHandled = false;
                NetworkHolder transport = event.getTransportNetwork();
                if (transport != null) {
                    Network androidNetwork = transport.getNetwork();
                    ConnectionLog.info(logTag, "onLost:", androidNetwork);
                }
            }
        }
    }
}
