/*
 * A connection state that settles which network the connection flow is on and then posts a
 * PreAmIonEvent. The network comes from the PlainNetworkEvent payload. When its SSID is not valid
 * and background location permission is missing, the state subscribes to AppVisibilityEvent and,
 * if the connection manager is activated, rebuilds the network from the current connection: on
 * Android Q through WiFiInfoRequest, otherwise from the connection scan info. On the non-Q path
 * with foreground login enabled and the app in the background, it posts login notification 201 and
 * waits for the foreground event instead. onNetworkReady then requests the Themis status if it is
 * unknown, assesses the network, sets up the session and posts the event with the AmIOn list.
 * onExit unsubscribes and cancels the notification.
 */
package com.sollevel.conn.states;

import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;

import app.diagnostic.AccumulatorGroup;
import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.foreground.AppVisibilityHelper;
import app.connect.model.ConnectTrigger;
import app.network.ConnectionManager;
import app.network.result.BaseNetworkEvent;
import app.network.result.PlainNetworkEvent;
import app.wifi.WifiNetwork;
import app.wifi.WifiScanInfo;
import app.permission.PermissionManager;
import app.profile.ConfigManager;
import app.util.AppConfig;
import app.util.ConnectConfig;
import app.util.WebProbeInfo;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.sdk.ConnectPolicy;
import com.sollevel.conn.sdk.NotificationFactory;
import com.sollevel.conn.sdk.WiFiInfoRequest;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;

public class WaitForAppForegroundState extends ConnectionState {
    private static String logTag = "WaitForAppForegroundState";

    private AppForegroundSubscriber foregroundSubscriber;

    public WaitForAppForegroundState(ConnectionManager connectionManager) {
        super("WaitForAppForegroundState", connectionManager);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // A new receiver on every entry, so the instance unsubscribed in onExit is the one
        // subscribed during this visit.
        foregroundSubscriber = new AppForegroundSubscriber();
        BaseNetworkEvent payload = (PlainNetworkEvent) super.getPayload();
        WifiNetwork network = null;

        if (payload == null) {
            // The flow continues after logging; onNetworkReady reads the payload again when no
            // network was found here.
            ConnectionLog.error(logTag, "received null payload during connection initiation");
        } else {
            network = (WifiNetwork) payload.getNetwork();
        }

        String ssidName = null;
        if (network != null)
            ssidName = network.getSSID();

        PermissionManager permissionManager = PermissionManager.getInstance(appContext);

        // Rebuilding from the current connection is only attempted when the SSID is unusable and
        // the app cannot read location in the background.
        if ((!WifiNetwork.isValidSSID(ssidName)) && (!permissionManager.hasBackgroundLocationPermission())) {
            EventCenter.getInstance().subscribe(AppVisibilityEvent.class, foregroundSubscriber);

            if (connectionManager.isActivated()) {
                // Android Q is handled by a dedicated WiFiInfoRequest query rather than by
                // connection scan info.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {

                    WifiInfo wifiInfo = WiFiInfoRequest.makeRequest(appContext);

                    if (wifiInfo != null) {
                        ConnectionLog.info(logTag, "current connection:" + wifiInfo.toString());
                        String security = connectionManager.getSecurity();
                        // The security value comes from the connection manager, not from WifiInfo,
                        // and the supported modes are left empty.
                        network = createNetwork(wifiInfo.getSSID(), wifiInfo.getBSSID(),
                                "", wifiInfo.getRssi(), wifiInfo.getFrequency(), security);
                        network.setPasspointOperatorFriendlyName(wifiInfo.getPasspointProviderFriendlyName());
                        network.setPasspointFQDN(wifiInfo.getPasspointFqdn());
                    }

                } else {
                    // When the login notification is enabled and the app is in the background, the
                    // flow returns early and resumes only from AppForegroundSubscriber. The
                    // subscription stays active until onExit.
                    if (ConnectPolicy.getForegroundLoginEnabled(appContext)) {
                        if (!AppVisibilityHelper.isAppInForeground()) {
                            // Returning here skips onNetworkReady; the flow resumes only when
                            // AppForegroundSubscriber sees the app come to the foreground.
                            postLoginNotification();
                            return;
                        }

                        WifiScanInfo wifiScanInfo = connectionManager.getWifiConnectionInfo();
                        if (wifiScanInfo != null) {
                            ConnectionLog.info(logTag, "current connected SSID:", wifiScanInfo.getSSID());
                            network = createNetwork(wifiScanInfo.getSSID(), wifiScanInfo.getBssid(),
                                    "", wifiScanInfo.getRssi(), wifiScanInfo.getFrequency(),
                                    connectionManager.getSecurity());
                            network.setPasspointFQDN(wifiScanInfo.getPasspointFqdn());
                        }
                    } else {
                        ConnectionLog.info(logTag, "foreground login notification is disabled, proceeding with internet check");
                    }
                }
            } else {
                ConnectionLog.info(logTag, "login notification is not posted, proceeding to internet check");
            }
        }
        // If nothing was rebuilt, network is still the payload's network or null, and
        // onNetworkReady falls back to the payload in the null case.
        onNetworkReady(network);
    }

    @Override
    public void onExit() {
        super.onExit();

        EventCenter.getInstance().unsubscribe(foregroundSubscriber);
        cancelLoginNotification();
    }

    /**
     * Runs once from onEnter, or from AppForegroundSubscriber for each foreground event delivered
     * before onExit, and always ends by posting a PreAmIonEvent.
     */
    private void onNetworkReady(WifiNetwork network) {
        BaseNetworkEvent payload = (PlainNetworkEvent) getPayload();

        if (network == null)
            network = (WifiNetwork) payload.getNetwork();

        // Ask for the Themis status of the network if it is not known yet
        if (!network.isThemisStatusKnown()) {
            ConnectionLog.info(logTag, "Themis status not known! Checking..");

            // Only broadcasts the request and does not wait; the flow continues at once with the
            // status still unknown.
            EventCenter.getInstance().broadcast(new OMFindThemisStatusEvent(network));
        }

        connectionManager.assessNetwork(network);
        // The session must be set up before the event is built, because setupSession records the
        // session id in the accumulator passed on below.
        setupSession(network, payload.getConnectionMode());

        PreAmIonEvent amIOnEvent =
                new PreAmIonEvent(payload.getConnectionMode(), network);
        ArrayList<WebProbeInfo> amIOnConfig = ConfigManager.getInstance(appContext).getAmIOnList();

        if (amIOnConfig == null) {
            ConnectionLog.error    (logTag, "no AmIOn entry configured, getting default config");
            // A missing configured list is replaced by a single-entry list built from the
            // configured AmIOn URL.
            amIOnConfig = defaultAmIOnList();
        }

        if (amIOnConfig != null) {
            amIOnEvent.setAmIOnConfig(amIOnConfig);
        }

        amIOnEvent.setAccumulator(super.getAccumulator());
        super.postEvent(amIOnEvent);
    }

    private void postLoginNotification() {
        ConnectionLog.info(logTag, "post login notification, as SSID name is not known");
        NotificationFactory factory = NotificationFactory.getInstance();
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 201 is shared with cancelLoginNotification, which removes this same notification.
        notificationManager.notify(201, factory.getLoginNotification(appContext));
    }

    private void cancelLoginNotification() {
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(201);
    }

    /**
     * Builds a one-element list from the configured AmIOn URL, the expected response from
     * AppConfig and the app name.
     */
    private ArrayList<WebProbeInfo> defaultAmIOnList() {
        ArrayList<WebProbeInfo> amIOnConfig = new ArrayList<WebProbeInfo>();
        WebProbeInfo amIOnInfo = new WebProbeInfo(ConfigManager.getInstance(appContext).getAmIOnUrl(),
                AppConfig.getAmIOnResponse(),
                ConnectConfig.appName);
        amIOnConfig.add(amIOnInfo);
        return amIOnConfig;
    }

    private WifiNetwork createNetwork(String ssidName, String BSSID, String supportedModes, int rssi, int frequency, String security) {
        WifiNetwork network = new WifiNetwork(ssidName, BSSID, supportedModes, rssi, frequency, security);
        ConnectionLog.info(logTag, "created instance for SSID:", ssidName);
        return network;
    }

    // Starts a session for the network and records its id in the connection flow accumulator
    private void setupSession(WifiNetwork network, ConnectTrigger connectionMode) {
        // This call must come first, since the session id read just after depends on it.
        connectionManager.onHandleSessionId(network, connectionMode);
        AccumulatorGroup flowAccumulator = super.getAccumulator().getAccumulator("connectionFlow");
        ConnectionAccumulatorHelper.getInstance(appContext)
                .addSessionId(getAccumulator(), flowAccumulator, connectionManager.getCurrentSessionId());
    }

    private class AppForegroundSubscriber extends OMEventReceiver<AppVisibilityEvent> {
        @Override
        public void onEvent(AppVisibilityEvent event) {
            // Events reporting the background are ignored, so the flow waits until the app comes
            // to the foreground.
            if (event.isInForeground()) {

                ConnectionLog.info(logTag, "app is in foreground.");
                cancelLoginNotification();
                WifiNetwork network = null;

                // The current connection is read again here, because the network may have changed
                // while the app was in the background.
                WifiScanInfo wifiScanInfo = connectionManager.getWifiConnectionInfo();

                String security = connectionManager.getSecurity();

                if (wifiScanInfo != null) {
                    ConnectionLog.info(logTag, "current connected SSID:", wifiScanInfo.getSSID());
                    network = createNetwork(wifiScanInfo.getSSID(), wifiScanInfo.getBssid(),
                            "", wifiScanInfo.getRssi(), wifiScanInfo.getFrequency(), security);
                    network.setPasspointFQDN(wifiScanInfo.getPasspointFqdn());
                }

                onNetworkReady(network);
            }
        }
    }
}
