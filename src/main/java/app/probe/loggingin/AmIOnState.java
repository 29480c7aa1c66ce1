/*
 * Checks whether a joined Wi-Fi network reaches the internet or shows a login portal, as one state
 * of the probe state machine. On entry it records DHCP details in the shared accumulator. On
 * Android Lollipop and later it then waits for a Wi-Fi transport, signalled by an availability
 * event, before fetching the first configured AmIOn URL; on older versions it fetches at once. The
 * HTTP client calls back into httpInterfaceCallback, and the status code and body decide whether a
 * StartLoginEvent or a DisassociateEvent is posted. Timestamps and an HTTP trace group are added
 * to the accumulator along the way, and onExit drops the event subscription.
 */
package app.probe.loggingin;

import android.net.Network;
import android.os.Build;

import app.connect.model.AuthMethod;
import app.connect.model.TransportNetwork;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.http2.HttpResponse2;
import app.network.ConnectionManager;
import app.network.NetworkHolder;
import app.network.NetworkTransportHelper;
import app.network.result.ConfigHttpResponse;
import app.wifi.DhcpInfoSnapshot;
import app.wifi.WifiNetwork;
import app.wifi.WifiStateMachine;
import app.profile.ConfigManager;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.TextUtil;
import app.util.WebProbeInfo;

import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;

import java.net.HttpURLConnection;
import java.util.List;

import themis.probe.payload.ProbePayload;

public class AmIOnState extends State implements HttpCallback {

    /**
     * First entry of the configured AmIOn list, supplying the URL, the user agent and the body
     * text expected when online. The field persists across visits to this state, so an empty list
     * keeps the value set by an earlier run.
     */
    private WebProbeInfo amIOnEntry;
    /**
     * Created for each request in startAmIOnRequest. handleHttpResponse reads the status code,
     * body and user agent from this client rather than from the callback argument.
     */
    private HttpInterface httpClient;
    /**
     * Reset to false in onEnter and set by the listener after its first request, so later
     * availability events during the same visit are ignored.
     */
    private boolean transportReady;
    private NetworkTransportHelper transportManager;
    private TransportAvailableListener transportListener;

    /**
     * Rebuilt for each request. The start time goes in when the request is sent, and the URL,
     * response and end time go in when it returns.
     */
    private AccumulatorGroup amIOnTrace;

    private class TransportAvailableListener extends OMEventReceiver<OMTransportAvailableEvent> {
        @Override
        public void onEvent(OMTransportAvailableEvent event) {
            // A null event, or one that arrives after the request has already started, is dropped.
            if (event == null || transportReady)
                return;

            NetworkHolder activeTransport = event.getTransportNetwork();
            if (activeTransport != null) {
                Network transport = activeTransport.getNetwork();
                Logger.info(ownerName, stateName, "onAvailable: ", transport);
                // The request is sent before the flag is set; the flag only blocks events that
                // come later.
                startAmIOnRequest();
                transportReady = true;
            } else {
                Logger.error(ownerName, stateName, "invalid active transport");
            }
        }
    }

    public AmIOnState(StateMachine parent) {
        super("AmIOnState: ", parent);
    }

    /**
     * Gives the DisassociateEvent the same accumulator, so everything recorded here travels on to
     * the disassociation step.
     */
    private void postDisassociate() {
        ProbePayload probePayload = (ProbePayload) super.getPayload();

        StateMachineEvent event = new DisassociateEvent(
                probePayload.getProbingNetwork(), probePayload.getAuthMethod(), false);
        event.setAccumulator(super.getAccumulator());

        super.postEvent(event);
    }

    /**
     * @return false if there was an error while fetching DhcpInfo
     */
    private boolean addDhcpInfo() {
        // Reads the client IP and DHCP snapshot from the Wi-Fi state machine. If the snapshot is
        // null, nothing is recorded and false is returned. Otherwise the IP and the acquisition
        // time go straight into the state accumulator, and the DNS, server and gateway values go
        // into a nested DHCPInfo group, so the client IP is stored twice.
        ConnectionManager cMgr = ConnectionManager.getInstance(appContext);
        WifiStateMachine wsm = cMgr.getWifiSM();
        String clientIp = wsm.getIpAddress();
        DhcpInfoSnapshot dhcpInfo = wsm.getDhcpInfo();

        if (dhcpInfo == null)
            return false;

        String dns1 = dhcpInfo.getDns1();
        String dns2 = dhcpInfo.getDns2();
        String serverAddress = dhcpInfo.getServerAddress();
        String gateway = dhcpInfo.getGateway();

        AccumulatorGroup accumulator = super.getAccumulator();
        accumulator.addLeafAccumulator(new LeafAccumulator(
                "clientIPAddress", clientIp));

        // Remember the time when the DHCP information was acquired
        accumulator.addLeafAccumulator(new LeafAccumulator(
                "dhcpAcquiredMillis",
                Long.toString(System.currentTimeMillis())));

        // Group the DhcpInfo entries into a sub-accumulator group
        AccumulatorGroup dhcpInfoGrp = new AccumulatorGroup(
                "DHCPInfo");
        dhcpInfoGrp.addLeafAccumulator(new LeafAccumulator(
                "NIC", clientIp));
        dhcpInfoGrp.addLeafAccumulator(new LeafAccumulator(
                "DNS1", dns1));
        dhcpInfoGrp.addLeafAccumulator(new LeafAccumulator(
                "DNS2", dns2));
        dhcpInfoGrp.addLeafAccumulator(new LeafAccumulator(
                "DHCP", serverAddress));
        dhcpInfoGrp.addLeafAccumulator(new LeafAccumulator(
                "Gateway", gateway));
        accumulator.addAccumulator(dhcpInfoGrp);

        return true;
    }

    /**
     * Pairs the configured URL and expected response with the actual response in a
     * ConfigHttpResponse. The StartLoginEvent moves the machine from this state to the login
     * state, as set in the transition table.
     */
    private void postStartLogin(WifiNetwork network, AuthMethod authMethod,
            HttpResponse2 httpResponse, WebProbeInfo webProtal) {
        ConfigHttpResponse logonConfig = new ConfigHttpResponse(
                webProtal.getUrl(), webProtal.getResponse(), httpResponse);

        StateMachineEvent event = new StartLoginEvent(
                network, authMethod, httpResponse, logonConfig);
        event.setAccumulator(super.getAccumulator());

        super.postEvent(event);
    }

    private void handleHttpResponse(HttpRequest httpResponse) {
        int statusCode = httpClient.getStatusCode();
        ProbePayload payload = (ProbePayload) super.getPayload();

        // Every response is traced before any decision is made, with the proxy flag recorded as
        // false and manual redirect as true.
        addHttpTrace(httpResponse.getRequestUrl(), httpClient.getUserAgent(),
                httpClient.getResponseData(), statusCode,
                false, true,
                System.currentTimeMillis(), amIOnTrace);


        WifiNetwork network = payload.getProbingNetwork();
        // A 301 or 302 is taken as a portal redirect and starts login. A 200 whose body lacks the
        // expected text is read as a portal page served in place, so login starts too. A 200 whose
        // body contains the expected text means the internet is reachable, and the probe
        // disassociates. A 200 with no body also disassociates, as does any other status, for
        // example 404 or 500.
        switch (statusCode) {
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:
                postStartLogin(network, payload.getAuthMethod(),
                        httpClient.getHttpResponse(httpResponse), amIOnEntry);
                break;
            case HttpURLConnection.HTTP_OK:
                String responseData = httpClient.getResponseData();
                if (!TextUtil.isNullOrEmpty(responseData)) {
                    if (!responseData.contains(amIOnEntry.getResponse())) {
                        // Login portal as there is no redirect
                        postStartLogin(network, payload.getAuthMethod(),
                                httpClient.getHttpResponse(httpResponse), amIOnEntry);
                    } else {
                        // Connected to the internet, disconnect
                        Logger.info(ownerName, stateName, "Connected to internet");
                        postDisassociate();
                    }
                } else {
                    // Handle the case when 200 OK does not contain data
                    // Disassociate from this network
                    postDisassociate();
                }
                break;
            default:
                // Post disassociate event
                postDisassociate();
                break;
        }
    }

    private void addTraceStart(AccumulatorGroup amIOnTraceGrp, long startTime) {
        amIOnTraceGrp.addLeafAccumulator(
                new LeafAccumulator(
                        "traceStartMillis",
                        String.valueOf(startTime)));
    }

    private void addHttpTrace(String url, String userAgent, String responseData, int statusCode,
            boolean useProxy, boolean manualRedirect, long endTime,
            AccumulatorGroup amIOnTraceGrp) {
        // A null group records nothing. Otherwise seven leaves are added and the group is attached
        // to the state accumulator.
        if (amIOnTraceGrp != null) {
            amIOnTraceGrp.addLeafAccumulator(
                    new LeafAccumulator(
                            "URL", url));
            amIOnTraceGrp.addLeafAccumulator(
                    new LeafAccumulator(
                            "UserAgent", userAgent));
            amIOnTraceGrp.addLeafAccumulator(
                    new LeafAccumulator(
                            "ResponseData",
                            responseData));
            amIOnTraceGrp.addLeafAccumulator(
                    new LeafAccumulator(
                            "StatusCode",
                                    String.valueOf(statusCode)));
            amIOnTraceGrp.addLeafAccumulator(
                    new LeafAccumulator(
                            "ProxyUsed",
                                    String.valueOf(useProxy)));
            amIOnTraceGrp.addLeafAccumulator(
                    new LeafAccumulator(
                            "manualRedirect",
                                    String.valueOf(manualRedirect)));
            amIOnTraceGrp.addLeafAccumulator(
                    new LeafAccumulator(
                            "traceEndMillis",
                                    String.valueOf(endTime)));
            super.addAccumulator(amIOnTraceGrp);
        }
    }

    private void subscribeTransportEvents() {
        // Builds a fresh listener on each call; unsubscribeTransportEvents removes the one stored
        // here.
        transportListener = new TransportAvailableListener();
        EventCenter.getInstance().subscribe(
                OMTransportAvailableEvent.class, transportListener);
    }

    private void startAmIOnRequest() {
        // Records the start time and builds a new trace group, then needs an AmIOn entry; with no
        // entry it disassociates without sending anything. The request is asynchronous, and its
        // result returns through httpInterfaceCallback.
        super.getAccumulator().addLeafAccumulator(
                new LeafAccumulator(
                    "AmIOnStartMillis",
                    Long.toString(System.currentTimeMillis())));

        // amIOn trace
        amIOnTrace = new AccumulatorGroup("AmIOnTrace");
        addTraceStart(amIOnTrace, System.currentTimeMillis());
        ConfigManager cfg = ConfigManager.getInstance(appContext);
        List<WebProbeInfo> amIOnList = cfg.getAmIOnList();
        if (amIOnList.size() > 0)
            amIOnEntry = amIOnList.get(0);
        // Reached only when no run has ever found an entry, since an empty list leaves the earlier
        // value in place.
        if (amIOnEntry == null) {
            postDisassociate();
            return;
        }
        httpClient = new HttpInterface(this, amIOnEntry.getUserAgent());
        httpClient.setAllowHtmlRedirect(true);
        HttpRequest request = new HttpRequest(1,
                amIOnEntry.getUrl(), 0, "", 0, false);

        httpClient.sendHttpRequest(request);
    }

    private void unsubscribeTransportEvents() {
        EventCenter.getInstance().unsubscribe(transportListener);
        transportListener = null;
    }

    @Override
    public void httpInterfaceCallback(HttpRequest response) {
        handleHttpResponse(response);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Cleared on each entry so the listener can start one request per visit.
        transportReady = false;

        // Retrieve DHCP info
        if (addDhcpInfo()) {
            // The subscription is made before the network request so that an availability event
            // raised by the request reaches the listener.
            if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                // Subscribe to TransportAvailableEvent
                subscribeTransportEvents();
                transportManager = NetworkTransportHelper.getInstance(appContext);
                // Without a helper the state returns without sending a request or posting an
                // event, so it stays here until something else moves the machine.
                if (transportManager == null) {
                    return;
                }

                NetworkTransportHelper.RequestStatus status =
                        transportManager.requestNetwork(TransportNetwork.TRANSPORT_NETWORK_WIFI);
                // Any status other than AVAILABLE leaves the request to the listener, which sends
                // it once the transport shows up.
                if (status != NetworkTransportHelper.RequestStatus.AVAILABLE) {
                    Logger.info(ownerName, stateName, "Request network transport to Wi-Fi");
                    return;
                }
            }
            // Reached below Lollipop, or when the Wi-Fi transport is already available.
            startAmIOnRequest();
        } else {
            // Disassociate from this Wi-Fi network and post a Disassociate event
            postDisassociate();
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        super.getAccumulator().addLeafAccumulator(
                new LeafAccumulator(
                    "AmIOnEndMillis",
                    Long.toString(System.currentTimeMillis())));
        // Unsubscribe to TransportAvailableEvents
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            // Uses the same version check as onEnter, so the listener is removed only on versions
            // where one could have been subscribed.
            unsubscribeTransportEvents();
        }
    }
}
