/*
 * Handles a WiFi network that is reachable but walled off from the internet, with the entry
 * payload choosing the path. An AuthServicesEvent either moves straight to PreAmIon when Themis
 * already says the network has no authentication, or waits for a Themis result event to decide. A
 * CaptivePortalEvent records a status, broadcasts DISCONNECTED connectivity and CONNECTED_WALLED,
 * and for networks without authentication starts AmIOn checks every 30 seconds.
 * WalledGardenHandler runs each check or, while the device dozes or is in standby, posts a
 * NetworkAccessSuspendedEvent; WalledGardenAmIOnCallback turns success into a WifiConnectedEvent.
 * onExit drops all queued messages and the Themis subscription.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import app.connect.model.ConnectTrigger;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectivityStage;
import app.connect.model.ConnectivityState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.net.probe.AmIOnChecker;
import app.net.state.ConnectivityFlags;
import app.network.ConnectionManager;
import app.network.result.AuthServicesEvent;
import app.network.result.BaseNetworkEvent;
import app.network.result.CaptivePortalEvent;
import app.wifi.WifiNetwork;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.util.WebProbeInfo;
import app.util.TimeUtil;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.lang.ref.WeakReference;
import java.util.List;

public class WalledGardenState extends ConnectionState {
    /**
     * Created once by registerAmIOnCallback and shared by both entry paths; the handler reads it
     * directly when a check is due.
     */
    private AmIOnChecker amIOnTester;
    private ThemisStatusListener themisListener = null;
    /**
     * Null until startPeriodicAmIOn and again after onExit; the AmIOn callback schedules nothing
     * while it is null.
     */
    private WalledGardenHandler periodicHandler;

    public WalledGardenState(ConnectionManager conn) {
        super("WalledGardenState", conn);
    }

    private void registerAmIOnCallback() {
        if (amIOnTester == null) {
            amIOnTester = new AmIOnChecker();
            AmIOnChecker.StatusListener statusListener = new WalledGardenAmIOnCallback();
            amIOnTester.registerCallback(statusListener);
        }
    }

    private void postWifiConnectedEvent() {
        BaseNetworkEvent payload = (BaseNetworkEvent)getPayload();
        int statusCode;
        ConnectTrigger connectionMode = payload.getConnectionMode();
        WifiNetwork network = (WifiNetwork)payload.getNetwork();
        AuthMethod authType = network.getAccessType();
        // Status code, checked in order: an EAP-capable iPass identified network gives 21050;
        // otherwise a network that supports authentication, or an OS_CONN or UNINITIALIZED
        // trigger, gives 14407; only a network without authentication connected under another
        // trigger such as AUTO_CONN gives 23000.
        if (network.supportsEap() && network.isIpassIdentifiedNetwork())
            statusCode = 21050;
        else {
            if (network.supportsAuthentication() || (payload.getConnectionMode() == ConnectTrigger.OS_CONN) ||
                    (payload.getConnectionMode() == ConnectTrigger.UNINITIALIZED))
                statusCode = 14407;
            else // doesn't support authentication & connection was triggered by client app
                statusCode = 23000;
        }

        StateMachineEvent event = new WifiConnectedEvent(statusCode, connectionMode, authType, network,
                ConnectivityStage.WALLED_GARDEN, null/*extra*/);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    private void postPreAmIonEvent() {
        // Callers invoke this only while the payload is an AuthServicesEvent; any other payload
        // would fail this cast.
        AuthServicesEvent payload = (AuthServicesEvent)getPayload();
        StateMachineEvent amIonEvent = new PreAmIonEvent(payload.getConnectionMode(), (WifiNetwork) payload.getNetwork());
        amIonEvent.setAccumulator(super.getAccumulator());
        super.postEvent(amIonEvent);
    }

    private void startPeriodicAmIOn() {
        registerAmIOnCallback();
        ConnectionLog.i("WalledGardenState", "initiated periodic AmIOn check..");
        if (periodicHandler == null)
            periodicHandler = new WalledGardenHandler(this);
        // The first check runs 30 seconds after this call; later ones are scheduled by
        // WalledGardenAmIOnCallback after each failed result.
        periodicHandler.sendEmptyMessageDelayed(WalledGardenHandler.AMIONCHECK, 30 * 1000);
    }

    /**
     * Once the Themis status has been found, moves on to AmIOn if the network does not
     * support authentication.
     */
    private void handleThemisStatus(WifiNetwork wifi, boolean ignoreSlowNetwork) {
        // The flag is the event's isThemisStatusFound result; when it is false nothing happens and
        // the state keeps waiting for another Themis event.
        if (ignoreSlowNetwork)
            moveToAmIonIfNonIpass(wifi);
    }

    private void moveToAmIonIfNonIpass(WifiNetwork wifi) {
        // Uses the network carried by the Themis event, not the payload's network, and acts only
        // when the entry payload is an AuthServicesEvent, since postPreAmIonEvent casts it.
        if (!wifi.supportsAuthentication()) {
            ConnectionLog.i("WalledGardenState", "Moving to AmIon state as Themis says network non ipass");
            if (super.getPayload() instanceof AuthServicesEvent)
                postPreAmIonEvent();
        }
    }

    /**
     * Network access is suspended while the device dozes or is in standby.
     */
    boolean isNetworkAccessSuspended() {
        return isDeviceDozing() || isDeviceStandBy();
    }

    void postNetworkSuspendedEvent() {
        boolean postEvent = true;
        List<WebProbeInfo> entries = null;
        ConnectTrigger trigger = null;
        WifiNetwork network = null;

        ConnectionLog.i("WalledGardenState", "posting network suspended event");

        BaseNetworkEvent payload = null;
        // Only AuthServicesEvent and CaptivePortalEvent payloads carry the AmIOn probe entries;
        // for any other payload nothing is posted.
        if (getPayload() instanceof AuthServicesEvent) {
            payload = (AuthServicesEvent) super.getPayload();
            entries = ((AuthServicesEvent) payload).getAmIOnEntries();
        } else if (getPayload() instanceof CaptivePortalEvent) {
            payload = (CaptivePortalEvent) super.getPayload();
            entries = ((CaptivePortalEvent) payload).getAmIOnEntries();
        }else
            postEvent = false;

        if (postEvent) {
            trigger = payload.getConnectionMode();
            network = (WifiNetwork) payload.getNetwork();
            StateMachineEvent event = new NetworkAccessSuspendedEvent(entries, trigger, network);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }
    }
    @Override
    public void onEnter() {
        super.onEnter();

        if (getPayload() instanceof AuthServicesEvent) {
            AuthServicesEvent payload = (AuthServicesEvent) getPayload();
            WifiNetwork network = (WifiNetwork) payload.getNetwork();
            // Posting PreAmIon directly needs both a known Themis status and no authentication
            // support. If either is missing, the state subscribes to Themis results and registers
            // the AmIOn callback but starts no periodic check on this path.
            if (network.isThemisStatusKnown() && !network.supportsAuthentication())
                postPreAmIonEvent();
            else {
                themisListener = new ThemisStatusListener();
                EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class,themisListener);
                registerAmIOnCallback();
            }
        } else {
            // Any payload that is not an AuthServicesEvent is treated as a CaptivePortalEvent;
            // another type throws ClassCastException here.
            CaptivePortalEvent payload = (CaptivePortalEvent) getPayload();
            WifiNetwork network = (WifiNetwork) payload.getNetwork();

            boolean isInternetConnectivityLost = false;

            // Stays 0 when connectivity was lost, becomes 23007 for empty credentials, and stays 0
            // in the remaining case too, since 19113 is only written to the accumulator, not
            // broadcast.
            int statusCode = 0;
            // The three branches are exclusive: lost connectivity only records the disconnect end
            // time, empty credentials only set the status code, and only the last branch records
            // the session and may start AmIOn checks.
            if (payload.internetConnectivityLost()) {
                isInternetConnectivityLost = true;
                if (payload.isIsUserInitiatedLogOut())
                    ConnectionLog.i("WalledGardenState", "entering WalledGardenState because internet connectivity is lost from user initiated logout");
                else
                    ConnectionLog.i("WalledGardenState", "entering WalledGardenState because internet connectivity is lost");

                ConnectionAccumulatorHelper cmAccumHelper = ConnectionAccumulatorHelper.getInstance(appContext);
                cmAccumHelper.setDisconnectEndTime();

            } else if (payload.isEmptyCredentials()) {
                statusCode = 23007;
            } else {
                LeafAccumulator sessionIdLeafAccum = new LeafAccumulator("baseSessionId",connectionManager.getCurrentSessionId());
                super.addLeafAccumulator(sessionIdLeafAccum);
                AccumulatorGroup wisprAccumGroup = super.getAccumulator().getAccumulator("connectionFlow");
                if (wisprAccumGroup != null)
                    wisprAccumGroup.addLeafAccumulator(sessionIdLeafAccum);
                // The connection record is closed with 19113 and end times only for networks that
                // are not iPass identified.
                if (!network.isIpassIdentifiedNetwork()) {
                    super.setConnectionStatus(0, 19113);
                    super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
                    super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
                }
                if (!network.supportsAuthentication() ) {
                    ConnectionLog.i("WalledGardenState", "starting periodic AmIOn check for walled network: ", network.ssid);
                    startPeriodicAmIOn();
                }
            }
            // The lost-connectivity flag is set in every case, and it is false unless the first
            // branch ran.
            ConnectivityFlags flags = buildCaptivePortalCapabilities(payload.isBehindCaptivePortal());
            flags.setInternetConnectivityLost(isInternetConnectivityLost);

            // Both broadcasts run for every CaptivePortalEvent entry, whichever branch was taken.
            EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectivityState.DISCONNECTED, "wifi"));
            broadcastConnectionEvent(app.connect.model.ConnectionState.CONNECTED_WALLED, network, statusCode, flags);
        }
    }


    @Override
    public void onExit() {
        super.onExit();
        // The listener is removed on exit so Themis results cannot move on from a state that is no
        // longer active. Pending periodic AmIOn checks are cancelled as well.
        if (periodicHandler != null) {
            // A null token removes every queued message, both AMIONCHECK and WISPRCONNECTED, so no
            // check or connected event fires after exit.
            periodicHandler.removeCallbacksAndMessages(null);
            periodicHandler = null;
        }
        if (themisListener != null) {
            EventCenter.getInstance().unsubscribe(themisListener);
            themisListener = null;
        }

    }

    /**
     * Runs the periodic AmIOn checks and reports the connection once AmIOn succeeds.
     */
    private static class WalledGardenHandler extends Handler {
        public static final int AMIONCHECK = 1;
        public static final int WISPRCONNECTED = 2;
        /**
         * Held weakly so a queued message does not keep the state reachable; if the state has been
         * collected, the message is ignored.
         */
        private final WeakReference<WalledGardenState> activityRef;

        private WalledGardenHandler(WalledGardenState wgState) {
            activityRef = new WeakReference<WalledGardenState>(wgState);
        }

        @Override
        public void handleMessage(Message msg) {
            WalledGardenState wgState = activityRef.get();
            if (wgState!=null) {
                if (msg == null) {
                    ConnectionLog.e("WalledGardenState", "Message is null!");
                    return;
                }
                switch (msg.what) {
                case AMIONCHECK:
                    // While the device dozes or is in standby no probe runs; the suspended event
                    // is posted instead, and this path schedules no further check.
                    if (wgState.amIOnTester == null) {
                        ConnectionLog.e("WalledGardenState", "mTestAmIOn is null!");
                    }else if (!wgState.isNetworkAccessSuspended()) {
                        // run a test
                        ConnectionLog.i("WalledGardenState","testing AmIOn start...");
                        // The result arrives in WalledGardenAmIOnCallback, which does not read the
                        // caller id passed here.
                        wgState.amIOnTester.testConnection(wgState.appContext, 109);
                    }else
                        wgState.postNetworkSuspendedEvent();
                    break;
                case WISPRCONNECTED:
                    wgState.postWifiConnectedEvent();
                    break;
                }
            }
        }
    }

    private class ThemisStatusListener extends OMEventReceiver<OMFindThemisStatusResultEvent> {

        @Override
        public void onEvent(OMFindThemisStatusResultEvent event) {
            WifiNetwork wifi = event.getNetwork();
            handleThemisStatus(wifi, event.isThemisStatusFound());
        }
    }

    private class WalledGardenAmIOnCallback implements AmIOnChecker.StatusListener {

        @Override
        public void onTestAmIOnCallback(AmIOnChecker.ConnectionStatus status, int callerId) {
            // Success is posted to the handler as WISPRCONNECTED so that postWifiConnectedEvent
            // runs from the handler, and is dropped if periodicHandler is null.
            if (status == AmIOnChecker.ConnectionStatus.CONNECTED) {
                ConnectionLog.i("WalledGardenState","AmIOn is true, sending connected event");
                if (periodicHandler != null)
                    periodicHandler.sendEmptyMessage(WalledGardenHandler.WISPRCONNECTED);

            } else if (WalledGardenState.super.getPayload() instanceof AuthServicesEvent) {
                // no further check for an AuthServicesEvent payload
            } else {
                // Reached only for payloads other than AuthServicesEvent; there is no retry count,
                // so failed checks repeat every 30 seconds until AmIOn succeeds, access is
                // suspended, or the state is left.
                ConnectionLog.i("WalledGardenState","AmIOn is false, will check after 30 seconds");
                if (periodicHandler != null)
                    periodicHandler.sendEmptyMessageDelayed(WalledGardenHandler.AMIONCHECK, 30 * 1000);
            }
        }
    }
}
