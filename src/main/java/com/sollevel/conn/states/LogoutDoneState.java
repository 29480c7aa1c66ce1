/*
 * Finishes a logout. onEnter broadcasts LOGOUT_COMPLETED for the payload's network and then
 * branches on the platform version. From Build.VERSION_CODES.Q upward, it asks
 * NetworkTransportHelper to evaluate with false when an instance exists, then posts a
 * WalledGardenEvent marked as behind a captive portal and as user-initiated. Below Q,
 * processLogoutDone posts a WifiDisconnectingEvent instead. A null payload is logged, and nothing
 * is broadcast or posted.
 */
package com.sollevel.conn.states;

import android.os.Build;

import app.connect.model.ConnectTrigger;
import app.network.ConnectionManager;
import app.network.NetworkTransportHelper;
import app.network.result.BaseNetworkEvent;
import app.wifi.WifiNetwork;

import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

public class LogoutDoneState extends ConnectionState
{
    public LogoutDoneState(ConnectionManager connectionManager)
    {
        super(LogoutDoneState.class.getSimpleName(), connectionManager);
    }

    /**
     * Protected, so a subclass can replace the follow-up used below Q. The event carries the
     * payload's connection mode and network plus this state's accumulator.
     */
    protected void processLogoutDone(BaseNetworkEvent payload)
    {
        WifiNetwork network = (WifiNetwork)payload.getNetwork();
        ConnectTrigger trigger = payload.getConnectionMode();
           
        StateMachineEvent discEvent = new WifiDisconnectingEvent(trigger, network);
        discEvent.setAccumulator(super.accumulator);
        super.postEvent(discEvent);
    }

    private void postWalledGarden(BaseNetworkEvent payload){
        WalledGardenEvent walledGardenEvent =
                new WalledGardenEvent(true, payload.getConnectionMode(), (WifiNetwork) payload.getNetwork());
        walledGardenEvent.setAccumulator(super.accumulator);
        walledGardenEvent.setBehindCaptivePortal(true);
        //Set flag to differentiate if walled garden detected by process logout or other state.
        walledGardenEvent.setUserInitiatedLogout();
        super.postEvent(walledGardenEvent);
    }
    @Override
    public void onEnter()
    {
        super.onEnter();

        BaseNetworkEvent payload = (BaseNetworkEvent)super.getPayload();
        if (payload == null) {
            ConnectionLog.e(ownerName, "received null ConnectivityPayload during LogoutDoneState");
            return;
        }

        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        super.broadcastConnectionEvent(app.connect.model.ConnectionState.LOGOUT_COMPLETED, network);

        // Below Q a disconnect is posted. From Q upward the network is treated as a walled garden
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            NetworkTransportHelper nth = NetworkTransportHelper.getInstance(appContext);
            if (nth != null) {
                nth.evaluate(false);
            }
            postWalledGarden(payload);

        }else{
            processLogoutDone(payload);
        }
    }
}
