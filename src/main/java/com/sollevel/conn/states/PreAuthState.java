/*
 * Decides, after an AmIOn result that carries credentials, whether login can start. It broadcasts
 * PRE_AUTH, disables Themis probe auth records for AUTO_CONN attempts, then posts
 * WaitForThemisStatusEvent to continue toward login or, when credentials are needed but absent,
 * WalledGardenEvent.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import app.connect.model.ConnectTrigger;
import app.network.ConnectionManager;
import app.network.Credentials;
import app.network.result.CredentialsAmIOnResultEvent;
import app.util.CredentialUtil;
import app.wifi.WifiNetwork;

public class PreAuthState extends ConnectionState{

    public PreAuthState(ConnectionManager connMgr) {
        super("PreAuthState", connMgr);
    }

    /**
     * Blocks login only when all four hold: the trigger is OS_CONN or UNINITIALIZED, the network
     * needs a username and password, CredentialUtil finds none set, and the credentials did not
     * come from an API. For example, an AUTO_CONN or USER_CONN attempt always proceeds, even with
     * no credentials.
     */
    private boolean canProceedToLogin(ConnectTrigger trigger, WifiNetwork network, Credentials authCred) {
        boolean result = true;
        if (((trigger == ConnectTrigger.OS_CONN)
                || (trigger == ConnectTrigger.UNINITIALIZED))
                && network.requiresUsernamePassword()
                && !CredentialUtil.areCredentialsSet(appContext, authCred)
                && !authCred.isCredentialsFromAPI()) { // If we know we already have good credentials via an API call then proceed to login
            result = false;
        }

        if (result == false) {
            ConnectionLog.error(ownerName, "Will not proceed to Login as credentials are missing");
        }
        return result;
    }

    private void postWalledGarden(CredentialsAmIOnResultEvent pEvent) {
        WalledGardenEvent event = new WalledGardenEvent(pEvent.getConnectionMode(),
                (WifiNetwork) pEvent.getNetwork());
        event.setAccumulator(accumulator);
        event.setBehindCaptivePortal(true);
        event.setEmptyCredentialState();
        super.postEvent(event);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        CredentialsAmIOnResultEvent pEvent = (CredentialsAmIOnResultEvent) super.getPayload();
        if (pEvent == null) {
            ConnectionLog.error(ownerName, "received null payload - preauth failure");
            return;
        }
        WifiNetwork network = (WifiNetwork) pEvent.getNetwork();
        broadcastConnectionEvent(app.connect.model.ConnectionState.PRE_AUTH, network);

        ConnectTrigger trigger = pEvent.getConnectionMode();
        // Only AUTO_CONN changes the network here; other triggers leave the Themis probe auth
        // records as they are.
        switch (trigger) {
            case AUTO_CONN:
                network.disableThemisProbeAuthRecords(true);
                break;
        }

        // Runs after the AUTO_CONN change, so on an automatic attempt both outcomes carry a
        // network with those records disabled.
        if (!canProceedToLogin(trigger, network, pEvent.getCredentials())) {
            postWalledGarden(pEvent);
        } else {
            StateMachineEvent event = new WaitForThemisStatusEvent(pEvent.getConnectionMode(),
                    network, pEvent.getAmIOnResult());
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }
    }
}
