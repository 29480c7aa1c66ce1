/*
 * Ends a failed connection attempt or one halted by pre-auth, with the payload type choosing the
 * path. A FailureResult stamps end times and status into the accumulators and maps the failure
 * reason to a connection state, which may advance the base session id. It then broadcasts that
 * state, a CONNECTION_FAILED result and DISCONNECTED, may remove or disable the network config,
 * and finally posts DisconnectDoneEvent. A PreAuthResultEvent stamps the connection end,
 * broadcasts PRE_AUTH_RESULT_ACTION, and then posts a disconnect request or a walled-garden event
 * depending on the pre-auth action. A null payload posts DisconnectDoneEvent with no network
 * straight away.
 */
package com.sollevel.conn.states;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.WifiAction;
import app.network.ConnectionManager;
import app.network.result.FailureResult;
import app.network.result.PreAuthResultEvent;
import app.net.state.LoginState;
import app.wifi.WifiNetwork;
import app.wifi.WifiStateMachine;
import app.profile.UserPref;
import app.util.TimeUtil;

import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * ConnectionFailedState
 * ConnectionFailedState is a two purpose state:
 * <li>Handle pre-auth results</li>
 * <li>Handle association failures</li>
 */

public class ConnectionFailedState extends ConnectionState {

    public ConnectionFailedState(ConnectionManager connectionManager) {
        super("ConnectionFailedState", connectionManager);
    }

    /**
     * For OS_CONN or UNINITIALIZED triggers the base session id is advanced and the new current id
     * is added to connectionFlow; other triggers keep the session id. An action other than
     * DISCONNECT or ASSOCIATE posts no follow-up event.
     */
    private void handlePreAuthResult(PreAuthResultEvent preAuthEvent) {
        WifiAction preAuthResult = preAuthEvent.getPreAuthResult();
        WifiNetwork wifiNetwork = (WifiNetwork) preAuthEvent.getNetwork();

        if (preAuthEvent.getConnectionMode() == ConnectTrigger.OS_CONN
                || preAuthEvent.getConnectionMode() == ConnectTrigger.UNINITIALIZED) {
            connectionManager.incrementBaseSessionId(wifiNetwork.getCurrentAuthRecord());
            // This path expects an accumulator to be present, since its connectionFlow group is
            // read directly from it.
            AccumulatorGroup connectionFlow = super.getAccumulator().getAccumulator("connectionFlow");
            String currentSessionId = connectionManager.getCurrentSessionId();
            ConnectionAccumulatorHelper.getInstance(appContext).addSessionId(getAccumulator(), connectionFlow, currentSessionId);
        }

        super.setConnectionStatus(0, 23009);
        super
                .addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
                Long.toString(System.currentTimeMillis())));

        broadcastConnectionEvent(app.connect.model.ConnectionState.PRE_AUTH_RESULT_ACTION, preAuthEvent.getNetwork());

        // DISCONNECT records a DISABLE switch action before requesting the disconnect. ASSOCIATE
        // posts a walled-garden event marked as behind a captive portal.
        if (preAuthResult == WifiAction.DISCONNECT) {
            recordConnectionEvent(wifiNetwork, ConnectionManager.SwitchAction.DISABLE);
            requestDisconnect(preAuthEvent.getConnectionMode(), wifiNetwork);
        } else if (preAuthResult == WifiAction.ASSOCIATE) {
            showWalledGarden(wifiNetwork, preAuthEvent.getConnectionMode());
        }
    }

    /**
     * requestDisconnect
     *
     * @param ctMode pass connect trigger to post DisconnectRequestEvent event
     */
    private void requestDisconnect(ConnectTrigger ctMode, WifiNetwork wifiNetwork) {
        // The event carries this state's accumulator, so the next state adds to the same record.
        StateMachineEvent event = new DisconnectRequestEvent(ctMode, wifiNetwork);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    /**
     * showWalledGarden
     *
     * @param wifiNetwork current WifiNetwork
     * @param ctMode pass connect trigger to post WalledGardenEvent event
     */
    private void showWalledGarden(WifiNetwork wifiNetwork, ConnectTrigger ctMode) {
        WalledGardenEvent walledGardenEvent = new WalledGardenEvent(ctMode, wifiNetwork);
        walledGardenEvent.setAccumulator(accumulator);
        walledGardenEvent.setBehindCaptivePortal(true); // Set captive portal state
        super.postEvent(walledGardenEvent);
    }

    /**
     * Stamps the end time both as a formatted string and as epoch milliseconds, then records
     * status with reasonCode as the second value. The first value is always zero here.
     */
    private void markConnectionEnded(int reasonCode) {
        String endTime = TimeUtil.getCurrentTime();
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", endTime));
        super.addLeafAccumulator(
                new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        String reason = "0";
        super.setConnectionStatus(Integer.parseInt(reason), reasonCode);
    }

    /**
     * Writes the same zero status, reason and end times into the X8021 group under Authentication.
     * Does nothing if either group is missing.
     */
    private void markAuthenticationEnded(int reasonCode) {
        AccumulatorGroup auth = accumulator.getAccumulator("Authentication");
        if (auth != null) {
            AccumulatorGroup x8021 = auth.getAccumulator(AuthMethod.X8021.toString());
            if (x8021 != null) {
                String reason = "0";
                setConnectionStatus(x8021, Integer.parseInt(reason), reasonCode);

                x8021.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime",
                        TimeUtil.getCurrentTime()));
                x8021.addLeafAccumulator(
                        new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            }
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLog.debug(logTag, getName(), " enter");

        Payload payload = super.getPayload();
        if (payload == null) {
            ConnectionLog.error(logTag, "null payload during ConnectionFailedState, will send disconnect done");
            // Even with no payload a DisconnectDoneEvent is posted, with a null network and the
            // manager's current connect mode.
            super.postEvent(
                    new DisconnectDoneEvent(connectionManager.getConnectMode(), null));
            return;
        }

        if (payload instanceof FailureResult) {
            processAssociationFailurePayload((FailureResult) payload);
        } else if (payload instanceof PreAuthResultEvent) {
            handlePreAuthResult((PreAuthResultEvent) payload);
        } else {
            ConnectionLog.error(logTag, "unknwon payload during ConnectionFailedState");
        }
    }

    /**
     * Handle various failure states: record failure data, broadcast the failure and post DisconnectDoneEvent
     *
     * @param failedResult the association failure payload
     */
    protected void processAssociationFailurePayload(FailureResult failedResult) {
        // The failure code is passed unchanged as the reason to the status records and to every
        // broadcast below.
        int reason = failedResult.getFailureCode();
        WifiNetwork wifiNetwork = (WifiNetwork) failedResult.getNetwork();
        ConnectTrigger connectionMode = failedResult.getConnectionMode();
        setAssociationFailedData(reason, wifiNetwork);
        // Records DEMOTE for the network, unlike the DISABLE recorded on the certificate-error and
        // pre-auth disconnect paths.
        ConnectionState.recordConnectionEvent(wifiNetwork, ConnectionManager.SwitchAction.DEMOTE);

        app.connect.model.ConnectionState connState = null;
        // Maps the failure reason to the state that is broadcast. For example,
        // EAP_AUTHENTICATION_FAILURE becomes LOGIN_FAILED, and any reason not listed falls back to
        // CONNECTION_FAILED.
        switch (failedResult.getAssociationFailureReason()) {
            case ASSOCIATION_FAILED:
                connState = app.connect.model.ConnectionState.ASSOCIATION_FAILED;
                break;

            case FAILED_TO_OBTAIN_IP:
                connState = app.connect.model.ConnectionState.IP_CONFIG_FAILED;
                break;

            case EAP_CERTIFICATE_FAILURE:
                connState = app.connect.model.ConnectionState.CERTIFICATE_EXPIRED;
                break;

            case EAP_AUTHENTICATION_FAILURE:
                connState = app.connect.model.ConnectionState.LOGIN_FAILED;
                break;

            case WIFI_KEY_INVALID:
                connState = app.connect.model.ConnectionState.WIFI_KEY_INVALID;
                break;

            default:
                connState = app.connect.model.ConnectionState.CONNECTION_FAILED;
                break;
        }

        // Auto and user connections, and any login failure whatever its trigger, add a session id
        // to connectionFlow. The base id is advanced first unless the auth record's method is
        // X8021, which ConnectingState already advances for X8021 access. A missing auth record
        // counts as Unknown, so the id is advanced.
        if (connectionMode == ConnectTrigger.AUTO_CONN
                || connectionMode == ConnectTrigger.USER_CONN
                || connState == app.connect.model.ConnectionState.LOGIN_FAILED) {
            AuthMethod authMethod = AuthMethod.Unknown;
            if (wifiNetwork.getCurrentAuthRecord() != null) {
                authMethod = wifiNetwork.getCurrentAuthRecord()
                        .getAuthMethod();
            }

            if (authMethod != AuthMethod.X8021) {
                connectionManager.incrementBaseSessionId(wifiNetwork.getCurrentAuthRecord());
            }
            AccumulatorGroup accumulator = super.getAccumulator();
            // Without an accumulator the session id is not recorded, even though the base id may
            // already have been advanced.
            if (accumulator != null) {
                AccumulatorGroup connectionFlow =
                        accumulator.getAccumulator("connectionFlow");
                ConnectionAccumulatorHelper.getInstance(appContext).addSessionId(getAccumulator(), connectionFlow,
                        connectionManager.getCurrentSessionId());

            }
        }
        if (connState == app.connect.model.ConnectionState.LOGIN_FAILED) {
            ConnectionLog.info(logTag, "login failed for 8021x ");
            // Credentials count as auto-assigned only when the user preference says so and the
            // failed credentials did not come from the API.
            boolean isCredFromApi = failedResult.IsCredFromApi();
            boolean autoAssignedCred = UserPref.getInstance(appContext)
                    .isAutoAssignedCredentials() && (!isCredFromApi);
            broadcastConnectionEvent(connState, wifiNetwork, reason,
                    new LoginState(true, autoAssignedCred, null));
        } else {

            broadcastConnectionEvent(connState, wifiNetwork, reason);
        }
        // Whatever the specific state, the result event always reports CONNECTION_FAILED with the
        // same reason.
        broadcastConnectionResultEvent(app.connect.model.ConnectionState.CONNECTION_FAILED, wifiNetwork, reason);

        WifiStateMachine wifiSM = super.getWifiSM();
        // Only client-initiated connections change the saved config. If the manager allows
        // removal, the config is removed or disabled; otherwise only an invalid Wi-Fi key disables
        // the network. With no Wi-Fi state machine nothing is changed.
        if (connectionManager.isClientInitiatedConnection()) {
            if (connectionManager.removeNetworkConfigAllowed(wifiNetwork)) {
                if (wifiSM != null) {
                    wifiSM.removeNetworkConfigOrDisable(wifiNetwork);
                }
            } else if (connState == app.connect.model.ConnectionState.WIFI_KEY_INVALID) {
                if (wifiSM != null) {
                    wifiSM.disableNetwork(wifiNetwork);
                }
            }
        }
        broadcastConnectionEvent(app.connect.model.ConnectionState.DISCONNECTED, wifiNetwork, reason);
        // The done event uses the manager's connect mode, not the trigger carried by the failure
        // result.
        super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), wifiNetwork));
    }

    /**
     * 802.1X access closes both the X8021 authentication group and the connection. Other access
     * closes the connection and then has the base class check the network for a possible false
     * positive.
     */
    protected void setAssociationFailedData(int reason, WifiNetwork wifiNetwork) {
        if (wifiNetwork.getAccessType() == AuthMethod.X8021) {
            markAuthenticationEnded(reason);
            markConnectionEnded(reason);
        } else {
            markConnectionEnded(reason);
            super.evaluatePossibleFalsePositive(wifiNetwork);
        }
    }
}
