/*
 * Handles the moment a Wi-Fi network gets an address from DHCP. onEnter reads the DhcpResult
 * payload and records the client IP, a timestamp and a DHCPInfo group in the accumulator. It then
 * broadcasts RECEIVED_IP and, when the SSID is valid or background location permission is held,
 * prepares the session ID. Last, it runs the single entry action chosen in the constructor. On API
 * 21 and above that action posts a WifiTransportRequestEvent; below that it posts a PreAmIonEvent
 * with the probe list. A null payload makes onEnter log and return, so no entry action runs.
 */
package com.sollevel.conn.states;

import android.os.Build;

import java.util.ArrayList;

import app.connect.model.ConnectTrigger;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.network.result.DhcpResult;
import app.permission.PermissionManager;
import app.profile.ConfigManager;
import app.util.AppConfig;
import app.util.ConnectConfig;
import app.util.DeviceIdentifier;
import app.util.WebProbeInfo;
import app.wifi.DhcpInfoSnapshot;
import app.wifi.WifiNetwork;

import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * IP Acquired state records the DHCP info and then starts the internet check
 * over the Wi-Fi network.
 *
 */
public class IPAcquiredState extends ConnectionState {

    /**
     * This hides the inherited logTag and also serves as the state name passed to the superclass.
     */
    private static String logTag = "IPAcquiredState";
    /**
     * Holds the next step after IP acquisition, so onEnter does not branch on the API level each
     * time.
     */
    private interface EntryAction {
        void onEnter();
    }
    /**
     * Helper class to start prelogin check (AmIOn API) over wifi network
     */
    private class PreAmIonEntryAction implements EntryAction {
        @Override
        public void onEnter() {
            startPreAmIonCheck();
        }
    }

    /**
     * Helper class to request traffic over wifi network
     */
    private class WifiRequestEntryAction implements EntryAction {
        @Override
        public void onEnter() {
            requestWifiTransport();
        }
    }

    private EntryAction entryAction;

    public IPAcquiredState(ConnectionManager connectionManager) {
        super(logTag, connectionManager);

        // Pre-AmIon is the default, replaced on Lollipop and later; the choice is made once per
        // instance.
        entryAction = new PreAmIonEntryAction();
        // if api level >= 21
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
            entryAction = new WifiRequestEntryAction();
    }

    /**
     * The DhcpInfoSnapshot is dereferenced without a check, so getDhcp() must be non-null for any
     * result reaching here.
     */
    private void recordDhcpInfo(DhcpResult result) {
        String localIP = result.getClientIP();

        DhcpInfoSnapshot dhcp = result.getDhcp();

        String dns1 = dhcp.getDns1();
        String dns2 = dhcp.getDns2();
        String server = dhcp.getServerAddress();
        String gateway = dhcp.getGateway();

        // The client IP is stored twice: here as a top-level leaf, and again as NIC inside the
        // DHCPInfo group.
        super.addLeafAccumulator(new LeafAccumulator("clientIPAddress", localIP));
        super.addLeafAccumulator(new LeafAccumulator("dhcpAcquiredMillis", Long.toString(System.currentTimeMillis())));

        AccumulatorGroup dhcpNetwork = new AccumulatorGroup("DHCPInfo");
        dhcpNetwork.addLeafAccumulator(new LeafAccumulator("NIC", localIP));
        dhcpNetwork.addLeafAccumulator(new LeafAccumulator("DNS1", dns1));
        dhcpNetwork.addLeafAccumulator(new LeafAccumulator("DNS2", dns2));
        dhcpNetwork.addLeafAccumulator(new LeafAccumulator("DHCP", server));
        dhcpNetwork.addLeafAccumulator(new LeafAccumulator("Gateway", gateway));
        super.addAccumulator(dhcpNetwork);
    }
    /**
     * Builds a one-element probe list from the configured AmIOn URL, the expected response and the
     * app name.
     */
    private ArrayList<WebProbeInfo> getDefaultAmIOnList() {
        ArrayList<WebProbeInfo> webProbeInfoArray = new ArrayList< >();
        WebProbeInfo wpi = new WebProbeInfo(ConfigManager.getInstance(appContext).getAmIOnUrl(),
                AppConfig.getAmIOnResponse(), ConnectConfig.appName);
        webProbeInfoArray.add(wpi);
        return webProbeInfoArray;
    }
    /**
     * Helper method to start prelogin check over wifi network
     */
    private void startPreAmIonCheck() {
        DhcpResult dhcpResult = (DhcpResult) getPayload();
        WifiNetwork wifiNetwork;
        // With no payload, nothing is posted and the state machine receives no follow-up event
        // from this path.
        if (dhcpResult == null) {
            ConnectionLog.e(logTag, "received null payload - failure to start internet check");
            return;
        }
        wifiNetwork = (WifiNetwork) dhcpResult.getNetwork();
        postPreAmIonEvent(dhcpResult.getConnectionMode(), wifiNetwork);
    }

    /**
     * Helper method to post preAmIon event
     */
    private void postPreAmIonEvent(ConnectTrigger connectTrigger, WifiNetwork wifiNetwork) {
        PreAmIonEvent preAmIonEvent = new PreAmIonEvent(connectTrigger, wifiNetwork);
        // try to retrieve Amion list from the config
        ArrayList<WebProbeInfo> webProbeInfoArray =
                ConfigManager.getInstance(appContext).getAmIOnList();

        // Only a null list triggers the default; an empty configured list is not null and is
        // passed on as is.
        if (webProbeInfoArray == null) {
            ConnectionLog.e(logTag,"no AmIOn entry configured, getting default config");
            webProbeInfoArray = getDefaultAmIOnList();
        }

        if (webProbeInfoArray != null)
            preAmIonEvent.setAmIOnConfig(webProbeInfoArray);

        // Passing this state's accumulator lets the next state keep adding to the same connection
        // record.
        preAmIonEvent.setAccumulator(super.getAccumulator());
        super.postEvent(preAmIonEvent);
    }

    /**
     * Helper method to start traffic over wifi network
     */
    private void requestWifiTransport() {
        ConnectionLog.i(logTag, "request traffic over Wi-Fi network");
        DhcpResult dhcpResult = (DhcpResult) getPayload();
        WifiNetwork wifiNetwork;
        if (dhcpResult == null) {
            ConnectionLog.e(logTag, "received null payload - failure to start internet check");
            return;
        }
        wifiNetwork = (WifiNetwork) dhcpResult.getNetwork();
        ConnectTrigger connectTrigger = dhcpResult.getConnectionMode();
        // The request carries the DHCP result's trigger and network, and the next state takes over
        // from there.
        WifiTransportRequestEvent wifiTransportRequestEvent = new WifiTransportRequestEvent(connectTrigger, wifiNetwork);
        wifiTransportRequestEvent.setAccumulator(getAccumulator());
        super.postEvent(wifiTransportRequestEvent);
    }
    @Override
    public void onEnter() {
        super.onEnter();
        DhcpResult result = (DhcpResult) getPayload();
        if (result == null) {
            ConnectionLog.e(logTag, "received null payload in IPAcquiredState");
            return;
        }
        recordDhcpInfo(result);

        WifiNetwork wifiNetwork = (WifiNetwork) result.getNetwork();
        broadcastConnectionEvent(app.connect.model.ConnectionState.RECEIVED_IP, wifiNetwork);

        // add session id to accumulators
        PermissionManager permissionManager = PermissionManager.getInstance(appContext);

        // With an invalid SSID and no background location permission, only the log line runs; no
        // Themis check or session ID is done, but the entry action still runs.
        if ((wifiNetwork.isValidSSID()) || permissionManager.hasBackgroundLocationPermission()) {
            // The Themis lookup is broadcast and not awaited, so the flow below continues at once.
            if (!wifiNetwork.isThemisStatusKnown()) {
                ConnectionLog.i(logTag,"Themis status not known! Checking..");

                OMFindThemisStatusEvent findThemisStatusEvent = new OMFindThemisStatusEvent(wifiNetwork);
                EventCenter.getInstance().broadcast(findThemisStatusEvent);
            }
            ConnectTrigger connectTrigger = result.getConnectionMode();
            // This must run before getCurrentSessionId() is read below, so the accumulators
            // receive this connection's session ID.
            connectionManager.onHandleSessionId(wifiNetwork, connectTrigger);
            AccumulatorGroup primary = getAccumulator();
            // This may be null when no connectionFlow group exists; it is handed to the helper
            // unchecked.
            AccumulatorGroup secondary = primary.getAccumulator("connectionFlow");
            ConnectionAccumulatorHelper accumulatorHelper =
                    ConnectionAccumulatorHelper.getInstance(appContext);
            accumulatorHelper.addSessionId(primary, secondary, connectionManager.getCurrentSessionId());
        } else {
            ConnectionLog.i(logTag, "ssid name is unknown because of no location permission");
        }

        // Runs on both branches of the SSID and permission check above.
        entryAction.onEnter();
    }
}
