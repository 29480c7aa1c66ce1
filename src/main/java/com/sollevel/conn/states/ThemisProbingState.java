/*
 * A connection state that works through candidate networks in the order of the set in its
 * ProbeObjectsEvent payload. For each candidate whose SSID resolves to a network with a BSSID, it
 * starts a ThemisProbeSM thread, asks the Wi-Fi state machine to connect and broadcasts a STARTED
 * event; candidates without one are skipped. ThemisProbeEvent notifications reach the inner
 * subscriber, which either advances to the next candidate on THEMIS_CONTINUE_PROBING or forwards
 * the event to the running thread. When the candidates run out, an AbortThemisProbeEvent is posted
 * with disconnectOnExit cleared. onExit otherwise removes or disables the probed network's
 * configuration, and it stops the thread under the same lock that startProbe uses.
 */
package com.sollevel.conn.states;

import app.diagnostic.AccumulatorGroup;
import app.events2.EventCenter;
import app.events.OMEventReceiver;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.network2.NetworkService;
import app.network.ConnectionManager;
import app.network.Credentials;
import app.network.result.ProbeObjectsEvent;
import app.wifi.WifiNetwork;
import app.themis.ThemisApResponse;
import themis.probe.ThemisProbeCandidate;
import themis.probe.ThemisProbeSM;
import app.util.TextUtil;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class ThemisProbingState extends ConnectionState {

    /**
     * Probe state machine for the current candidate; startProbe replaces it for each candidate,
     * and onExit shuts it down and nulls it.
     */
    private ThemisProbeSM probeThread;
    /**
     * Recreated for every candidate in startProbe, so each probe and its broadcast events carry
     * their own accumulator.
     */
    AccumulatorGroup probeInfo;
    private WifiNetwork probingNetwork;
    private AuthMethod authMethod;
    private ThemisApResponse themisApResponse;
    private ConnectionManager connectionManager2;
    /**
     * Cursor over the remaining candidates; null means probing must not continue, which onExit
     * relies on.
     */
    private Iterator<ThemisProbeCandidate> probeIterator;
    private ThemisProbeSubscriber probeSubscriber = new ThemisProbeSubscriber();

    /**
     * Guards exited and the creation of probeThread, so a thread cannot be started after onExit
     * has already shut the old one down.
     */
    private final Object lock = new Object();
    private boolean exited;

    /**
     * When true, onExit removes or disables the probed network's configuration; the
     * no-candidates-left paths set it false so the configuration is kept.
     */
    private boolean disconnectOnExit = true;

    public ThemisProbingState(ConnectionManager conn) {
        super("ThemisProbingState", conn);
    }

    /**
     * Asks the running probe thread, if any, to abort the Themis probe.
     **/
    public void setAbortingThemisProbe() {
        if ((probeThread != null) &&
                (probeThread.isAlive())) {
            probeThread.setAbortingThemisProbe();
        }
    }


    /**
     * True only while a probe thread exists and that thread reports it initiated the disconnect
     * itself.
     */
    public boolean canProcessDisconnect() {
        return (probeThread != null) &&
                probeThread.isDisconnectInitiatedByProbe();
    }

    /**
     * Either starts a probe on this network or, if no BSSID is visible for its SSID, recurses into
     * the next candidate, so every skipped candidate adds one level of call depth.
     */
    private void startProbe(WifiNetwork probeAp,
                            AuthMethod probeAp_auth,
                            ThemisApResponse probeAp_Status) {
        if (hasVisibleBssid(probeAp)) {
            probingNetwork = probeAp;
            authMethod = probeAp_auth;
            themisApResponse = probeAp_Status;
            probeInfo = new AccumulatorGroup("ThemisProbingInfo");

            // Set network, and other base info for connection info to take effect
            ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo(
                    probingNetwork, ConnectTrigger.THEMIS_PROBE, appContext, probeInfo, connectionManager.getCurrentSessionId());

            // Shutdown probe thread if already running
            if (probeThread != null) {
                // The old thread is stopped before the fields it shares are replaced, so two
                // probes never run at once.
                probeThread.shutdown();
                probeThread = null;
            }

            synchronized(lock) {
                // If onExit has already run, nothing is started and no connect is issued, because
                // onExit has finished its cleanup.
                if (!exited) {
                    probeThread = new ThemisProbeSM(appContext, probingNetwork,
                            probeInfo, probeAp_auth);
                    probeThread.start();

                    Credentials credentials = new Credentials("", "dummy", "dummy", "dummy", false);

                    ConnectionLog.info("OM.ThemisProbingState",
                            "Initiating connection for Themis probe on :",
                            probingNetwork.getSSID());
                    // connectionManager2 is assigned in onEnter, so startProbe is only valid after
                    // onEnter has run.
                    connectionManager2.getWifiSM().connect(probingNetwork, credentials);

                    // Uses the fields set just above, so the event describes this candidate.
                    broadcastProbeEvent(OMThemisProbeEvent.CompletionType.STARTED);
                }
            }
        } else {
            // Skips this candidate because it has no visible BSSID.
            if (probeIterator != null && probeIterator.hasNext()) {
                probeWith(probeIterator.next());
            } else {
                // No candidate left to probe: abort and keep the network configuration on exit
                disconnectOnExit = false;
                super.postEvent(new AbortThemisProbeEvent());
            }
        }
    }

    private void probeWith(ThemisProbeCandidate probeCandidate) {
        startProbe(probeCandidate.getWiFiNetwork(),
                probeCandidate.getAuthMethod(),
                probeCandidate.getThemisAPResponse());

    }

    /**
     * Builds the event from the fields of the most recent startProbe, so it always describes the
     * candidate currently being probed.
     */
    private void broadcastProbeEvent(
            OMThemisProbeEvent.CompletionType status) {
        OMThemisProbeEvent probeEvent =
                new OMThemisProbeEvent(
                        probingNetwork,
                        authMethod,
                        probeInfo);

        probeEvent.setThemisAPResponse(themisApResponse);
        probeEvent.setCompletionType(status);

        EventCenter.getInstance().broadcast(probeEvent);
    }

    private class ThemisProbeSubscriber extends OMEventReceiver<ThemisProbeEvent> {

        @Override
        public void onEvent(ThemisProbeEvent evt) {
            app.connect.model.ConnectionState stateMgrStatus =
                    evt.getStatus();

            // On a continue status the current candidate is left behind without forwarding the
            // event; startProbe shuts down the old thread before starting the next one.
            if (stateMgrStatus ==
                    app.connect.model.ConnectionState.THEMIS_CONTINUE_PROBING) {
                if (probeIterator != null && probeIterator.hasNext()) {
                    probeWith(probeIterator.next());
                } else {
                    disconnectOnExit = false;
                    ThemisProbingState.super.postEvent(new AbortThemisProbeEvent());
                }
            } else {
                // LINK_CONNECTED is both announced as ASSOCIATED and still forwarded to the probe
                // thread below.
                if (stateMgrStatus ==
                        app.connect.model.ConnectionState.LINK_CONNECTED) {
                    broadcastProbeEvent(OMThemisProbeEvent.CompletionType.ASSOCIATED);
                }

                /* Forward event to the themis probing state machine.
                 * probeThread may have been shutdown in pre-empted fashion
                 * prior to this, if a continuation state/different
                 * network indication interceded.
                 */
                if ((probeThread != null) &&
                        (probeThread.isAlive())) {
                    probeThread.postThemisProbeEvent(evt);
                }
            }
        }
    }

    public WifiNetwork getProbingNetwork() {
        return probingNetwork;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Fetched here so that the probes started by onEnter and by later events can issue their
        // connect requests.
        connectionManager2 = ConnectionManager.getInstance(appContext);

        // Both flags are reset because this instance is reused each time the state is entered.
        exited = false; // clear exit flag
        disconnectOnExit = true;
        EventCenter.getInstance().subscribe(
                ThemisProbeEvent.class,
                this.probeSubscriber);

        // The payload is expected to be a ProbeObjectsEvent; a different type fails the cast.
        ProbeObjectsEvent payload = (ProbeObjectsEvent)
                super.getPayload();

        LinkedHashSet<ThemisProbeCandidate> probeCandidates =
                payload.getProbeObjects();

        // With a null or empty candidate set no probe starts and no abort event is posted, so the
        // state stays until something else moves it on.
        if (probeCandidates != null) {
            probeIterator = probeCandidates.iterator();

            if (probeIterator.hasNext()) {
                probeWith(probeIterator.next());
            }
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // Nulled first so that a ThemisProbeEvent arriving during exit cannot start another
        // candidate.
        probeIterator = null; // Clear iterator so probing doesn't continue
        if (disconnectOnExit) {
            ConnectionManager connectionManager = ConnectionManager.getInstance(appContext);
            connectionManager.getWifiSM().removeNetworkConfigOrDisable(probingNetwork);
        }
        // Restored to the default so that a value set for this exit does not carry over to the
        // next one.
        disconnectOnExit = true;
        EventCenter.getInstance().unsubscribe(probeSubscriber);

        // mark exit flag and kill the probe thread (if still running)
        synchronized(lock) {
            // Set under the lock so that a startProbe running concurrently either sees it and
            // stops, or finishes first and has its thread shut down here.
            exited = true;
            if (probeThread != null) {
                probeThread.shutdown();
                probeThread = null;
            }
        }
    }

    /**
     * Lets other code choose whether onExit keeps or removes the probed network's configuration;
     * onExit resets it to true afterwards.
     */
    public void shouldDisconnect(boolean disconnectOnExit) {
        this.disconnectOnExit = disconnectOnExit;
    }


    // Method to determine a best case visible BSSID,
    // which can then be used to make the probe attempt.
    private boolean hasVisibleBssid(WifiNetwork probeNw) {
        boolean hasVisibleBSSID = false;

        NetworkService networkService =
                NetworkService.getInstance(appContext);

        // Looks the network up by SSID with the "Open" argument; a match counts only if it has a
        // non-empty BSSID.
        WifiNetwork bssidNetwork =
                networkService.getNetwork(probeNw.getSSID(), "Open");

        if ((bssidNetwork != null) &&
                (!TextUtil.isNullOrEmpty(bssidNetwork.getBSSID()))) {

            hasVisibleBSSID = true;
        }

        return hasVisibleBSSID;
    }
}
