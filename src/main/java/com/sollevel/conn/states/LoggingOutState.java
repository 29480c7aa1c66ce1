/*
 * Drives the logout step of the connection state machine. On entry it reads the LogOutEvent2
 * payload, broadcasts LOGGING_OUT for its network and passes the auth method and network to
 * performLogout, which asks the authenticator from AuthenticatorFactory to log off. The reply
 * arrives later through the inherited notification callbacks. The GIS, DS and FLT2 handlers log
 * the response code and then call postLogoutComplete, while the other handlers are empty and leave
 * the state where it is. Every step reads the same payload through getPayload, so it must be set
 * before onEnter runs.
 */
package com.sollevel.conn.states;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectionState;
import app.connect.model.ConnectTrigger;
import app.network.AuthenticatorFactory;
import app.network.ConnectionManager;
import app.network.result.LogOutEvent2;
import app.wifi.WifiNetwork;
import app.policy.PolicyManager;
import app.profile.LogOffUrlStore;
import app.network2.NetworkService;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthLogoffHandler;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

public class LoggingOutState extends AuthenticationState
{
    public LoggingOutState(ConnectionManager connectionManager)
    {
        super(LoggingOutState.class.getSimpleName(), connectionManager);
    }

    /**
     * Picks the logoff call by auth method. GIS, GC, FLT2 and CG look up the saved logoff URL for
     * the network's SSID and apply the TLS protocols from policy before calling logoff with that
     * URL. DS logs off with no URL. FLT3 passes the logout API from the current payload. Any other
     * method is only logged as an error and sends no logoff request.
     */
    private void performLogout(AuthMethod authMethod, WifiNetwork network)
    {
        AuthController authenticator = AuthenticatorFactory.getAuthenticator(authMethod, super.appContext);

        switch (authMethod) {
            case GIS:
            case GC:
            case FLT2:
            case CG: {
                // A new store is created and loaded on each call, and the URL is looked up by the
                // network's SSID.
                LogOffUrlStore logOffUrlStore = new LogOffUrlStore();
                logOffUrlStore.load(super.appContext);
                String logOffUrl = logOffUrlStore.getLogOffUrl(network.ssid);
                // The TLS protocols are set before logoff so the logoff request uses the protocols
                // that policy gives for this SSID.
                authenticator.setTLSProtocols(PolicyManager.getInstance().getTLSProtocols(network.ssid));
                authenticator.logoff(logOffUrl);
                ConnectionLog.i(ownerName, String.format("initiated logout for method: %s", authMethod));
                break; }
            case DS:
                authenticator.logoff(null);
                ConnectionLog.i(ownerName, "initiated logout for method: DS");
                break;
            case FLT3: {
                // FLT3 takes its logout endpoint from the payload rather than from the URL store,
                // using the same LogOutEvent2 that onEnter reads.
                LogOutEvent2 payload = (LogOutEvent2)super.getPayload();
                // An authenticator that does not implement AuthLogoffHandler gets no call here,
                // and nothing is logged for it.
                if(authenticator instanceof com.sollevel.auth.AuthLogoffHandler) {
                    ((AuthLogoffHandler) authenticator).logoff(payload.getLogOutApi());
                }
                break;
            }
            default:
                ConnectionLog.e(ownerName, String.format("invalid logout call for method: %s", authMethod));
                break;
        }
    }

    /**
     * The network is cast to WifiNetwork, so a payload carrying another network type throws
     * ClassCastException before any logoff starts.
     */
    private void logoutFromPayload(LogOutEvent2 payload)
    {
        AuthMethod authMethod = payload.getAuthenticationMethod();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        performLogout(authMethod, network);
    }

    /**
     * Builds the completion event from two sources: the connection mode comes from the payload,
     * but the network is the one NetworkService currently reports as active, not the network that
     * was logged out. This state's accumulator is attached before posting.
     */
    private void postLogoutComplete()
    {
        LogOutEvent2 payload = (LogOutEvent2)super.getPayload();

        WifiNetwork network = NetworkService.getInstance(super.appContext).getActiveNetwork();
        ConnectTrigger trigger = payload.getConnectionMode();
        StateMachineEvent completeEvent = new LogoutCompleteEvent(trigger, network);
        completeEvent.setAccumulator(super.accumulator);
        super.postEvent(completeEvent);
    }

    /**
     * Any GIS reply ends the logout. A null notification is logged as an error, code 150 is logged
     * as success and any other code is logged too, and postLogoutComplete runs in every case.
     */
    @Override
    protected void onGisAuthNotification(GisAuthNotification notification)
    {
        if (notification == null) {
            ConnectionLog.e(ownerName, "received null gis auth result during logoff");
        } else {
            int responseCode = notification.getResponseCode();
            String logMsg;
            switch (responseCode) {
                case 150:
                    logMsg = "GIS logoff success";
                    break;
                default:
                    logMsg = String.format("Sending logout succes for unhandled GIS response code= %d", responseCode);
                    break;
            }
            ConnectionLog.i(ownerName, logMsg);
        }
        postLogoutComplete();
    }

    /**
     * Same rule as the GIS handler: any Ixvirio reply, even null, ends the logout.
     */
    @Override
    protected void onDSAuthNotification(DSAuthNotification notification)
    {
        if (notification == null) {
            ConnectionLog.e(ownerName, "received null Ixvirio auth result during logff");
        } else {
            int responseCode = notification.getResponseCode();
            String logMsg;
            switch (responseCode) {
                case 20:
                    logMsg = "Ixvirio logof success";
                    break;
                default:
                    logMsg = String.format("Sending logout succes for unhandled Ixvirio response code= %d", responseCode);
                    break;
            }
            ConnectionLog.i(ownerName, logMsg);
        }
        postLogoutComplete();
    }

    /**
     * Left empty: an FLT1 reply in this state posts no completion event.
     */
    @Override
    protected void onFLT1AuthNotification(FLT1AuthNotification notification)
    {
    }

    /**
     * Follows the GIS rule with 150 as the success code, so null and unknown codes still lead to
     * postLogoutComplete.
     */
    @Override
    protected void onFLT2AuthNotification(FLT2AuthNotification notification)
    {
        if (notification == null) {
            ConnectionLog.e(ownerName, "received null gis auth result during logoff");
        } else {
            int responseCode = notification.getResponseCode();
            String logMsg;
            switch (responseCode) {
                case 150:
                    logMsg = "FLT2 logoff success";
                    break;
                default:
                    logMsg = String.format("Sending logout success for unhandled GIS response code= %d", responseCode);
                    break;
            }
            ConnectionLog.i(ownerName, logMsg);
        }
        postLogoutComplete();
    }

    @Override
    protected void onCaptchaNotification(CaptchaNotification notification)
    {
    }

    @Override
    protected void onFHISAuthNotification(FHISAuthNotification notification)
    {
    }

    @Override
    protected void onFHIS2AuthNotification(FHIS2AuthNotification notification){
    }

    @Override
    protected void onPRP1AuthNotification(PRPAuthNotification notification){
    }

    /**
     * The base onEnter runs first. A null payload is logged and stops here, so no LOGGING_OUT
     * broadcast is made and no logoff request is sent.
     */
    @Override
    public void onEnter()
    {
        super.onEnter();
        LogOutEvent2 payload = (LogOutEvent2)super.getPayload();

        if (payload == null) {
            ConnectionLog.e(ownerName, "received null LoginResultPayload");
        } else {
            WifiNetwork network = (WifiNetwork) payload.getNetwork();
            super.broadcastConnectionEvent(ConnectionState.LOGGING_OUT, network);

            logoutFromPayload(payload);
        }
    }
}
