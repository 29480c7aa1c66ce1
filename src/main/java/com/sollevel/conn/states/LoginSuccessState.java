/*
 * Handles a successful login. onEnter broadcasts LOGIN_SUCCESS for the payload's network and
 * result, saves the login history asynchronously and then calls processSuccessResult to choose the
 * next event. A null payload is logged and ends the method before any broadcast.
 */
package com.sollevel.conn.states;

import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectivityStage;
import app.connect.model.AuthMethod;
import app.network.ConnectionManager;
import app.net.state.QoeInfo;
import app.network.result.LoginResultEvent;
import app.wifi.WifiNetwork;

import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * group: ConnectionStates
 * objective: posts a QoECheckEvent or a WifiConnectedEvent; broadcasts a LOGIN_SUCCESS event
 *
 */

public class LoginSuccessState extends ConnectionState
{

    public LoginSuccessState(ConnectionManager connectionManager)
    {
        super(LoginSuccessState.class.getSimpleName(), connectionManager);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        LoginResultEvent payload = (LoginResultEvent) super.getPayload();
        
        if (payload == null) {
            ConnectionLog.e(ownerName, "received null payload instance during login success");
            return;
        }
        
        // The network is cast to WifiNetwork, so a payload carrying another network type throws
        // ClassCastException here.
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        int result = payload.getLoginResult();

        super.broadcastConnectionEvent(app.connect.model.ConnectionState.LOGIN_SUCCESS, network, result);
        
        super.saveLoginHistoryAsync(network.getThemisLocation(), 
                                    connectionManager.getLocation(), 
                                    network.getAccessType(),
                                    result,
                                    network.getSSID());
        
        processSuccessResult(payload);
    }

    /**
     * A network with the managed QoE flag goes to a QoE check first. Otherwise a QoeInfo with
     * action code 0 is built, the connection manager evaluates with true, and a WifiConnectedEvent
     * is posted directly. Either event gets this state's accumulator before posting. Because the
     * method is protected, a subclass can change what follows a successful login.
     */
    protected void processSuccessResult(LoginResultEvent payload)
    {
        StateMachineEvent event;
        WifiNetwork network = (WifiNetwork)payload.getNetwork();
        int result = payload.getLoginResult();
        ConnectTrigger trigger = payload.getConnectionMode();
        AuthMethod authMethod = payload.getAuthMethod();
        if (network.getManagedQoEFlag()) {
            event = new QoECheckEvent(result, trigger, authMethod, network, ConnectivityStage.LOGIN_SUCCESS);
        } else {
            QoeInfo qoeInfo = new QoeInfo();
            qoeInfo.setQoeActionCode(new Integer(0));
            connectionManager.evaluate(true);
            event = new WifiConnectedEvent(result, trigger, authMethod, network, ConnectivityStage.LOGIN_SUCCESS, qoeInfo);
        }

        event.setAccumulator(super.accumulator);
        super.postEvent(event);
    }
}
