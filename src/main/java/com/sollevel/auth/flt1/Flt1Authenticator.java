/*
 * Runs one FLT1 login as a state machine that moves from idle to authenticating, then on to
 * success or back to idle, and reports each outcome to listeners. login wraps the request's two
 * API endpoints and the TLS protocol list in an AuthenticateEvent and posts it. onEvent then
 * copies the stored NAI and password into that event's payload, and AuthenticateState reads them
 * when it runs the HTTP exchange. The success and failure events that state posts come back
 * through onEvent and are rebroadcast as OMAuthenticatorEvent notifications. setUserCreds,
 * setAccumulator and setTLSProtocols only fill fields, so they must run before login for their
 * values to reach the event.
 */
package com.sollevel.auth.flt1;

import android.content.Context;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.passpoint.policy.ProviderConfig;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.flt1.payload.Flt1Payload;
import com.sollevel.auth.flt1.states.AuthSuccessState;
import com.sollevel.auth.flt1.states.AuthenticateState;
import com.sollevel.auth.flt1.states.FinalState;
import com.sollevel.auth.flt1.states.IdleState;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.events.AuthenticateEvent;
import com.sollevel.auth.flt1.events.ExitEvt;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.ExitState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class Flt1Authenticator extends StateMachine implements AuthController {

    protected AccumulatorGroup accumulator;
    protected String nai;
    protected String password;

    protected IdleState idleState;
    protected AuthenticateState authenticateState;
    protected AuthSuccessState authSuccessState;
    protected FinalState finalState;
    protected ExitState exitState;

    private String[] tlsProtocols;

    protected Flt1Authenticator(Context context, String ownerName, String stateMachineName)
    {
        super(context, ownerName, stateMachineName);

    }

    public Flt1Authenticator(Context context)
    {
        this(context, "FLT1Authenticator", "FLT1Authenticator");
    }

    /**
     * Records the activation URL in a new AuthLoginURLTrace group, which is attached only when an
     * accumulator has been set. It then stores the credentials from setUserCreds in the payload;
     * if setUserCreds was never called, both are null and the POST body carries no Uid or Pwd.
     */
    private boolean onAuthenticate(AuthenticateEvent authenticateEvent)
    {
        Flt1Payload payload = (Flt1Payload) authenticateEvent.getPayload();
        ProviderConfig.ApiInfo apiInfo = payload.getActivateDeviceApi();
        if (apiInfo != null) {
            String loginURL = apiInfo.url;
            AccumulatorGroup loginUrlTrace = new AccumulatorGroup("AuthLoginURLTrace");
            loginUrlTrace.addLeafAccumulator(new LeafAccumulator("URL", loginURL));
            if (accumulator != null) {
                accumulator.addAccumulator(loginUrlTrace);
            }
        }
        payload.setUserCreds(nai, password);
        return true;
    }

    @Override
    protected void createStates() {

        idleState = new IdleState(this);
        authenticateState = new AuthenticateState(this);
        authSuccessState = new AuthSuccessState(this);
        finalState = new FinalState(this);
        exitState = new ExitState(this);

    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return finalState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return idleState;
    }

    @Override
    public String getOwnerName() {
        return "FLT1Authenticator";
    }


    @Override
    public void initialize() {
        super.start();
    }

    @Override
    protected void initializeTransitionTable() {

        // A failure returns the machine to idle, so another login can be posted, while a success
        // leaves it in AuthSuccessState.
        addTransition(AuthenticateEvent.class, idleState, authenticateState);
        addTransition(AuthSuccessEvt.class, authenticateState, authSuccessState);
        addTransition(AuthFailureEvt.class, authenticateState, idleState);
        addTransition(ExitEvt.class, exitState, finalState);
        // 50 is both the default and the floor: setAuthTimeout ignores any value of 50 or less, so
        // setAuthTimeout(30) keeps 50 while setAuthTimeout(120) replaces it.
        setStateTimeout(authenticateState, 50);
    }

    @Override
    public void login(AuthResult req) {
        ConnectionLog.info("FLT1Authenticator", new Object[]{"******** LOGIN ********"});

        // Any AuthResult that is not a Flt1LoginRequest throws ClassCastException here.
        Flt1LoginRequest loginRequest = (Flt1LoginRequest) req;
        StateMachineEvent evt = new AuthenticateEvent(loginRequest.getActivateDeviceApi(), loginRequest.getActivationStateApi(), this.tlsProtocols);
        // The event carries whatever setAccumulator last stored, which is null if it was never
        // called.
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    @Override
    public void logoff(String logoutUrl) {
        // Only logs the URL or its absence; no logout request is sent.
        if (logoutUrl != null && logoutUrl.length() > 0) {
            ConnectionLog.info("FLT1Authenticator", new Object[]{" logOut URL: ", logoutUrl});
        } else {
            ConnectionLog.info("FLT1Authenticator", new Object[]{": logoff URL not available"});
        }
    }

    public void notifyConnectionManager(AuthNotification authNotification)
    {
        // Listeners receive the notification through the EventCenter singleton rather than through
        // a return value.
        OMAuthenticatorEvent evt = new OMAuthenticatorEvent(authNotification);
        EventCenter.getInstance().broadcast(evt);
    }

    protected boolean onAuthenticationFailure(AuthFailureEvt evt) {
        // The code passed on is the one AuthenticateState chose, for example 26102 on a state
        // timeout.
        FLT1AuthNotification authNotification = new FLT1AuthNotification(evt.getErrorCode());

        notifyConnectionManager(authNotification);
        return true;
    }

    protected boolean onAuthenticationSuccess(AuthSuccessEvt evt) {
        FLT1AuthNotification authNotification = new FLT1AuthNotification(evt.getConnectCode());
        notifyConnectionManager(authNotification);
        return true;
    }

    @Override
    protected boolean onEvent(StateMachineEvent evt) {

        boolean isEventHandled = true;

        Class eClass = evt.getClass();
        // Matching is by exact class, so subclasses of these events fall through and are reported
        // as unhandled.
        if (eClass.equals(AuthenticateEvent.class)) {
            onAuthenticate((AuthenticateEvent) evt);
        } else if (eClass.equals(AuthSuccessEvt.class)) {
            onAuthenticationSuccess((AuthSuccessEvt) evt);
        } else if (eClass.equals(AuthFailureEvt.class)) {
            onAuthenticationFailure((AuthFailureEvt) evt);
        } else {
            isEventHandled = false;
        }
        return isEventHandled;
    }

    @Override
    public void setAccumulator(AccumulatorGroup ag) {
        this.accumulator = ag;
    }

    @Override
    public void setAllowedInSecureLogin(boolean allowedInSecureLogin) {}

    @Override
    public void setAuthRetryEnabled(boolean retryAuth) {}

    @Override
    public void setAuthTimeout(int timeout) {
        // Only values above the default of 50 are applied; see the transition table.
        if (timeout > 50) {
            setStateTimeout(authenticateState, timeout);
        }
    }

    @Override
    public void setConnectionFlowAccumulator(AccumulatorGroup ag) {}

    @Override
    public void setSessionId(String sessionId) {}

    @Override
    public void setTLSProtocols(String[] tlsProtocols) {
        this.tlsProtocols = tlsProtocols;
    }

    @Override
    public void setUserCreds(String nai, String password, boolean overwritePassword)
    {
        this.nai = nai;
        this.password = password;
    }

    @Override
    public void uninitialize()
    {
        super.shutdown();
    }
}
