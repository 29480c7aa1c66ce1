/*
 * Handles a connection whose AmIOn check has failed. On entry it closes the connection record in
 * the accumulators with a failure status and broadcasts AMION_FAILED. It then either demotes an
 * iPass identified network, requesting a disconnect for auto connections, or schedules one more
 * AmIOn check 30 seconds later. The check runs through AmIOnFailedHandler, whose AMIONCHECK
 * message starts AmIOnChecker; AmIOnFailedCallback receives the result and on success posts
 * AMIONSUCCESS back to the handler, so sendConnectedEvent posts a WifiConnectedEvent. onExit
 * cancels queued checks and drops the checker, and the callback ignores results once the handler
 * is gone.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectivityStage;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.net.probe.AmIOnChecker;
import app.network.ConnectionManager;
import app.network.result.BaseNetworkEvent;
import app.network.result.TimeoutResult;
import app.util.TimeUtil;
import app.wifi.WifiNetwork;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * State entered when AmIOn failed. For networks that are not iPass identified it checks
 * AmIOn again after 30 seconds.
 */
public class AmIOnFailedState extends com.sollevel.conn.states.ConnectionState {

    /**
     * Created lazily by startPeriodicAmIOn and set back to null by releaseResources; the callback
     * treats null as meaning the state has been left.
     */
    private AmIOnFailedHandler periodicHandler;
    private AmIOnChecker amIOnTester;
    /**
     * Counts AmIOn checks started since the last startPeriodicAmIOn; it is reset to 0 there and
     * raised by each AMIONCHECK message.
     */
    private int testCounter = 0;

    public AmIOnFailedState(ConnectionManager conn) {
        super("AmIOnFailedState", conn);
    }

    /**
     * For an iPass identified network the network is demoted and, for an auto connection,
     * a disconnect is requested. Otherwise periodic AmIOn checks are started.
     * @param payload BaseEvent - AmIOnFailure reached via PreAmIOn state.
     */
    private void handleAmIOnFailure(BaseNetworkEvent payload) {
        WifiNetwork wifi = (WifiNetwork)payload.getNetwork();
        ConnectionLog.i(ownerName,"AmIOn failed for network: ", wifi.ssid);
        ConnectTrigger trigger = payload.getConnectionMode();

        // An iPass identified network is never retried here: it is always demoted, and only an
        // AUTO_CONN trigger also posts a DisconnectRequestEvent.
        if (wifi.isIpassIdentifiedNetwork()) {// IPASS
            boolean disconnect = (trigger == ConnectTrigger.AUTO_CONN);
            recordConnectionEvent(wifi, ConnectionManager.SwitchAction.DEMOTE);
            if (disconnect) {
                ConnectionLog.i(ownerName, "Initiating disconnect as connectionMode= ", trigger);
                StateMachineEvent event = new DisconnectRequestEvent(trigger, (WifiNetwork)payload.getNetwork());
                event.setAccumulator(accumulator);
                super.postEvent(event);
            }
        } else
        startPeriodicAmIOn();
    }

    /**
     * Posts a WifiConnectedEvent once a later AmIOn check succeeded.
     */
    private void sendConnectedEvent() {
        try {
            // Reads the payload that entered this state, so it must still be a BaseNetworkEvent
            // whose network is a WifiNetwork; any exception, including a failed cast, is caught
            // below and only logged.
            BaseNetworkEvent payload = (BaseNetworkEvent)super.getPayload();
            ConnectTrigger trigger = payload.getConnectionMode();
            WifiNetwork wifi = (WifiNetwork)payload.getNetwork();
            AuthMethod authType = wifi.getAccessType();
            ConnectionAccumulatorHelper handler = ConnectionAccumulatorHelper.getInstance(appContext);
            // The connected event gets the AMION_RETRY accumulator group instead of this state's
            // accumulator, after configureConnection fills that group with the network, trigger
            // and session id.
            AccumulatorGroup mWispVerifyAccumGroup = handler.getAccumulator(ConnectionAccumulatorHelper.ConnectionRequestType.AMION_RETRY);
            configureConnection(payload,mWispVerifyAccumGroup);

            // reset the AuthenticationRecord iteration now that we have connected
            wifi.resetAuthRecordIteration();
            int statusCode;
            // OS_CONN and UNINITIALIZED triggers report 14407; any other trigger, such as
            // AUTO_CONN, reports 23000.
            if (trigger == ConnectTrigger.OS_CONN || trigger == ConnectTrigger.UNINITIALIZED)
                statusCode = 14407;
            else
                statusCode = 23000;
            super.connectionManager.evaluate(true);
            StateMachineEvent event = new WifiConnectedEvent(statusCode, trigger, authType, wifi, ConnectivityStage.AM_I_ON, null/*extra*/);
            event.setAccumulator(mWispVerifyAccumGroup);
            super.postEvent(event);

        } catch (Exception e) {
            ConnectionLog.e(ownerName, "error while sending connected event: ", e.getMessage());
        }
    }

    /**
     * Records the end of the failed connection in the accumulators.
     */
    private void recordFailureEnd(WifiNetwork wifi, ConnectTrigger trigger, TimeoutResult timeoutResult) {
        int statusCode;
        // For OS or uninitialized triggers the current session id is added both to this state's
        // accumulator and, if present, to its connectionFlow group, so both records carry the same
        // leaf.
        if (trigger == ConnectTrigger.OS_CONN || trigger == ConnectTrigger.UNINITIALIZED) {
            LeafAccumulator sessionIdLeafAccum = new LeafAccumulator("baseSessionId",connectionManager.getCurrentSessionId());
            super.addLeafAccumulator(sessionIdLeafAccum);
            AccumulatorGroup wisprAccumGroup = super.getAccumulator().getAccumulator("connectionFlow");
            if (wisprAccumGroup != null)
                wisprAccumGroup.addLeafAccumulator(sessionIdLeafAccum);
        }
        // A timeout closes the record with 19112 and any other failure with 19106; onEnter picks
        // the same code for its broadcast, so the recorded and broadcast statuses match.
        if (timeoutResult.isTimeout()) {
            statusCode = 19112;
            super.setConnectionStatus(Integer.parseInt("0"),statusCode);
        } else {
            statusCode = 19106;
            super.setConnectionStatus(Integer.parseInt("0"),statusCode);
        }
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        super.evaluatePossibleFalsePositive(wifi);
    }

    /**
     * Fills the given accumulator group, not this state's own, with the payload's network,
     * trigger, app context and the current session id.
     */
    private void configureConnection(BaseNetworkEvent payload,AccumulatorGroup accumulator) {
        ConnectionAccumulatorHelper handler = ConnectionAccumulatorHelper.getInstance(appContext);
        handler.setConnectionInfo((WifiNetwork)payload.getNetwork(),payload.getConnectionMode(),appContext,accumulator, connectionManager.getCurrentSessionId());
    }

    /**
     * Cancels queued AMIONCHECK messages and unregisters the checker; nulling both fields makes a
     * repeated call a no-op and makes startPeriodicAmIOn build fresh ones.
     */
    private void releaseResources() {
        if (periodicHandler != null) {
            periodicHandler.removeMessages(AmIOnFailedHandler.AMIONCHECK);
            periodicHandler = null;
        }
        if (amIOnTester != null) {
            amIOnTester.unregistercallback();
            amIOnTester = null;
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        BaseNetworkEvent payload = (BaseNetworkEvent)super.getPayload();
        ConnectTrigger trigger = payload.getConnectionMode();
        WifiNetwork wifi = (WifiNetwork)payload.getNetwork();

        // The same payload is cast a second time, so entering this state requires an object that
        // is both a BaseNetworkEvent and a TimeoutResult; otherwise a ClassCastException is thrown
        // before the failure is recorded.
        TimeoutResult timeoutResult = (TimeoutResult)super.getPayload();
        recordFailureEnd(wifi,trigger,timeoutResult);
        if (timeoutResult.isTimeout())
            broadcastConnectionEvent(app.connect.model.ConnectionState.AMION_FAILED, wifi, 19112, buildCaptivePortalCapabilities(false));
        else
            broadcastConnectionEvent(app.connect.model.ConnectionState.AMION_FAILED,wifi, 19106, buildCaptivePortalCapabilities(false));
        // Runs last, so any demotion, disconnect request or retry follows the AMION_FAILED
        // broadcast.
        handleAmIOnFailure(payload);
    }

    @Override
    public void onExit() {
        super.onExit();
        releaseResources();
    }

    /**
     * Schedules an AmIOn check after 30 seconds.
     */
    protected void startPeriodicAmIOn() {
        // Resetting the counter gives each call a budget of one retry, as traced in
        // AmIOnFailedCallback.
        testCounter = 0;
        // The checker and its callback are registered once and reused across calls until
        // releaseResources drops them.
        if (amIOnTester == null) {
            amIOnTester = new AmIOnChecker();
            AmIOnChecker.StatusListener statusListener = new AmIOnFailedCallback();
            amIOnTester.registerCallback(statusListener);
        }
        if (periodicHandler == null)
            periodicHandler = new AmIOnFailedHandler();
        // 30 * 1000 ms, so the retry starts 30 seconds after this call.
        periodicHandler.sendEmptyMessageDelayed(AmIOnFailedHandler.AMIONCHECK, 30 * 1000);
        ConnectionLog.i(ownerName, "initiated periodic AmIOn check...");
    }
    private class AmIOnFailedHandler extends Handler {
        public static final int AMIONCHECK = 1;
        public static final int AMIONSUCCESS = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // start a test
            case AMIONCHECK:
                testCounter++;
                ConnectionLog.i(ownerName, "testing AmIOn start...");
                // Asynchronous: the outcome comes back through AmIOnFailedCallback, which does not
                // read the caller id passed here.
                amIOnTester.testConnection(appContext, 119);
                break;
                case AMIONSUCCESS:
                    // AmIOn succeeded, report the connection
                sendConnectedEvent();
                break;
            }

        }
    }

    /**
     * Handles the result of an AmIOn check: reports a connection on success, otherwise
     * schedules another check until the maximum number of trials is reached.
     */
    private class AmIOnFailedCallback implements AmIOnChecker.StatusListener {

        @Override
        public void onTestAmIOnCallback(AmIOnChecker.ConnectionStatus status, int callerId) {

            // Success is routed through the handler as AMIONSUCCESS rather than calling
            // sendConnectedEvent directly, and is dropped if onExit has already nulled
            // periodicHandler.
            if (status == AmIOnChecker.ConnectionStatus.CONNECTED) {
                ConnectionLog.i(ownerName,"AmIOn is true, sending connected event");
                if (periodicHandler != null)
                    periodicHandler.sendEmptyMessage(AmIOnFailedHandler.AMIONSUCCESS);
            } else {
                // Example: startPeriodicAmIOn sets the counter to 0, the AMIONCHECK message raises
                // it to 1 before testing, and a failed result then finds 1 >= 1, so no further
                // check is scheduled.
                if (testCounter >= 1) {
                    ConnectionLog.i(ownerName, "maximum AmIOn trials elapsed, will not test AmIOn further");
                } else {
                    ConnectionLog.i(ownerName, "AmIOn is false, will check after 30 seconds, current test counter:",testCounter);
                    if (periodicHandler != null)
                        periodicHandler.sendEmptyMessageDelayed(AmIOnFailedHandler.AMIONCHECK, 30 * 1000);
                }
            }
        }
    }
}
