/*
 * Drives a captcha-gated login as a state machine: login() takes the captcha API endpoints,
 * network name and first AmIOn probe URL from a GisLoginRequest and posts a LookupEvt, and the
 * lookup, captcha display, captcha validation and authentication states then post events that move
 * the machine along the transition table. Before each event reaches the states, onEvent fills it
 * with data this class holds (captcha APIs, credentials, TLS protocols, session id, network name,
 * foreground flags) or turns a result into an FLT2AuthNotification for the connection manager.
 * Every run, successful or not, ends back in initialState, and logoff is a separate path from
 * exitState.
 */
package com.sollevel.auth.flt2;

import android.content.Context;

import app.passpoint.policy.ProviderConfig.ApiInfo;
import app.util.WebProbeInfo;

import com.sollevel.auth.AuthResult;
import com.sollevel.auth.flt2.events.AuthenticationEvent;
import com.sollevel.auth.flt2.events.CaptchaLaunchEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.flt2.payload.CaptchaValidationFailedPayload;
import com.sollevel.auth.flt2.state.AuthenticationState;
import com.sollevel.auth.flt2.state.CaptchaDisplayState;
import com.sollevel.auth.flt2.state.CaptchaValidationState;
import com.sollevel.auth.flt2.state.LookupState;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.GisLoginRequest;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.state.FinalState;
import com.sollevel.auth.gis.state.InitialState;
import com.sollevel.auth.gis.state.LoggingOutState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.ExitState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachineEvent;
import com.renberen.captcha.CaptchaLauncher;

import java.util.ArrayList;

/**
 * Class implementing the FLT2Authenticator
 * State Machine which features,
 *          States                      Events
 *          -------------------------------------------
 *          InitialState                LookupEvt
 *          LookupState                 LookupFailedEvt
 *                                      CaptchaLaunchEvent
 *         CaptchaDisplayState          CaptchaValidationEvent
 *                                      CaptchaValidationFailedEvent
 *         CaptchaValidationState       AuthenticationEvent
 *                                      CaptchaValidationFailedEvent
 *          AuthenticationState         AuthSuccessEvt
 *                                      AuthFailureEvt
 *         LoggingOutState              LogoffDoneEvt
 *
 *    Details of states are defined in their corresponding classes
 */

public class Flt2Authenticator extends GisAuthenticator implements IFlt2Authenticator {

    /**
     * Set by createStates; initializeTransitionTable and setAuthTimeout read these fields, so they
     * are null until createStates has run.
     */
    private LookupState                 lookupState2;
    private CaptchaDisplayState         captchaDisplayState;
    private CaptchaValidationState      captchaValidationState;
    private LoggingOutState             logoffState2;
    /**
     * Copied from the GisLoginRequest in login() and attached later to the CaptchaValidationEvent
     * by handleCaptchaValidation.
     */
    private ApiInfo                     captchaRequestApi;
    private ApiInfo                     captchaValidateApi;
    private AuthenticationState         authenticationState;
    /**
     * URL of the first AmIOn probe in the login request; it becomes the target of the LookupEvt
     * posted by startLogin.
     */
    private String                      lookupUrl;
    private String                      networkName;
    /**
     * Stored by setForegroundInfo and read back by CaptchaDisplayState through the public getters
     * when it launches the captcha.
     */
    private boolean                     visibilityListenerRegistered;
    private boolean                     foreground;
    private boolean                     userInitiatedConnection;

    public Flt2Authenticator(Context context) {
        super(context, "FLT2Authenticator", "FLT2Authenticator");
    }

    /* Handle processed events */
    private boolean handleLookupFailed(LookupFailedEvt evt)
    {
        // Only forwards the lookup error code; the transition table returns the machine from
        // lookupState2 to initialState.
        FLT2AuthNotification authNotification = new FLT2AuthNotification(evt.getErrorCode());
        notifyConnectionManager(authNotification);
        return true;
    }

    /*
     * send lookup event to lookup state to start the login
     */
    private void startLogin(String configResponse)
    {
        // Diagnostic log
        ConnectionLog.logDiagInfoEx("FLT2Authenticator", "******** LOGIN ********");

        // The accumulator is attached so the states that handle this run add their diagnostics to
        // the same accumulator.
        StateMachineEvent evt = new LookupEvt(lookupUrl, configResponse, getTLSProtocols(), isAllowedInSecureLogin());
        evt.setAccumulator(accumulator);
        postEvent(evt);
    }

    /*
     * sends error code to the connection manager
     */
    private boolean handleAuthFailure(AuthFailureEvt evt)
    {
        FLT2AuthNotification authNotification = new FLT2AuthNotification(evt.getErrorCode());
        // Authentication and captcha failures request a post-authentication AmIOn check, but a
        // lookup failure does not.
        authNotification.performPostAuthAmIOn(true);
        notifyConnectionManager(authNotification);
        return true;
    }

    private boolean handleAuthSuccess(AuthSuccessEvt evt)
    {
        // Keeps the logoff URL from the success response in the inherited logOffUrl field before
        // the connection manager is told of the result.
        logOffUrl = evt.getLogoffURL();

        FLT2AuthNotification authnNot = new FLT2AuthNotification(evt.getResponseCode());
        authnNot.setRedirectionUrl(evt.getRedirectionURL());
        notifyConnectionManager(authnNot);
        return true;
    }

    private boolean handleAuthentication(AuthenticationEvent evt)
    {
        // Uses the inherited saveCreds flag as the dynamic-password marker on the event.
        evt.setHasDynPassword(saveCreds);
        return true;
    }

    private boolean handleCaptchaLaunch(CaptchaLaunchEvent evt)
    {
        evt.setNetworkName(networkName);
        return true;
    }

    private boolean handleCaptchaValidation(CaptchaValidationEvent evt)
    {
        // Fills in everything the captcha validation state needs, because CaptchaDisplayState
        // creates the event with only the session id and originating server.
        evt.setCaptchaValidationParams(captchaRequestApi, captchaValidateApi);
        evt.setCreds(userName, password);
        evt.setTlsProtocols(getTLSProtocols());
        evt.setSessionId(sessionId);
        return true;
    }

    private boolean handleCaptchaValidationFailed(CaptchaValidationFailedEvent evt)
    {
        CaptchaValidationFailedPayload payload = (CaptchaValidationFailedPayload) evt.getPayload();

        FLT2AuthNotification notification = new FLT2AuthNotification(payload.getErrorCode());
        notification.performPostAuthAmIOn(true);
        notifyConnectionManager(notification);
        return true;
    }

    private boolean handleLogoffSuccess()
    {
        ConnectionLog.i("FLT2Authenticator", "LogOff Success");
        ConnectionLog.i("FLT2Authenticator", "***************************** LOGOFF END *****************************\n");
        // Logoff completion is reported with the fixed code 150 and does not request a
        // post-authentication check.
        notifyConnectionManager(new FLT2AuthNotification(150));
        return true;
    }


    @Override
    protected void createStates()
    {
        exitState = new ExitState(this);
        initialState = new InitialState(this);
        lookupState2 = new LookupState(this);
        captchaValidationState = new CaptchaValidationState(this);
        captchaDisplayState = new CaptchaDisplayState(this);
        authenticationState = new AuthenticationState(this);
        logoffState2 = new LoggingOutState(this);
        finalState = new FinalState(this);
    }

    @Override
    public com.sollevel.statemachine.State getFinalState()
    {
        return finalState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState()
    {
        return initialState;
    }

    @Override
    public String getOwnerName()
    {
        return "FLT2Authenticator";
    }

    @Override
    protected void initializeTransitionTable()
    {
        // Every path ends in initialState: lookup failure, captcha failure from display or
        // validation, and both authentication outcomes, so a new LookupEvt can start another run.
        addTransition(LookupEvt.class, initialState, lookupState2);

        addTransition(LookupFailedEvt.class, lookupState2, initialState);
        addTransition(CaptchaLaunchEvent.class, lookupState2, captchaDisplayState);
        addTransition(CaptchaValidationEvent.class, captchaDisplayState, captchaValidationState);
        // CaptchaDisplayState posts this event when the captcha fails or times out; the same event
        // from captchaValidationState has its own entry below.
        addTransition(CaptchaValidationFailedEvent.class, captchaDisplayState, initialState);

        addTransition(CaptchaValidationFailedEvent.class, captchaValidationState, initialState);
        addTransition(AuthenticationEvent.class, captchaValidationState, authenticationState);

        addTransition(AuthSuccessEvt.class, authenticationState, initialState);
        addTransition(AuthFailureEvt.class, authenticationState, initialState);


        // Logoff is accepted only from exitState, and its completion leads back to initialState.
        addTransition(LogoffEvt.class, exitState, logoffState2);
        addTransition(LogoffDoneEvt.class, logoffState2, initialState);

        // Timeout of the captcha display state
        setStateTimeout(captchaDisplayState, 300);
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isUserInitiatedConnection() {
        return userInitiatedConnection;
    }

    public boolean isVisibilityListenerRegistered() {
        return visibilityListenerRegistered;
    }

    @Override
    public void login(AuthResult gisAuth)
    {
        // Anything other than a GisLoginRequest is ignored, with no notification.
        if ((gisAuth != null) && (gisAuth instanceof GisLoginRequest)) {
            GisLoginRequest gisRequest = (GisLoginRequest) gisAuth;
            captchaRequestApi = gisRequest.getCaptchaRequestApi();
            captchaValidateApi = gisRequest.getCaptchaValidateApi();
            networkName = ((GisLoginRequest) gisAuth).getNetworkName();

            ArrayList<WebProbeInfo> aList = ((GisLoginRequest) gisAuth).getAmIOnList();
            // Only the first probe is used; if the list is empty or its first entry is null, the
            // captcha APIs and network name are still stored but no login starts.
            if ((aList != null) && aList.size() > 0) {
                WebProbeInfo wpinfo =  aList.get(0);

                if (wpinfo != null) {
                    lookupUrl = wpinfo.getUrl();
                    startLogin(gisRequest.getConfigResponse());
                }
            }
        }
    }

    @Override
    public void logoff(String logOffUrl)
    {
        StateMachineEvent event = new LogoffEvt(logOffUrl, getTLSProtocols());
        event.setAccumulator(accumulator);
        postEvent(event);
    }

    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
        // Runs before the states see the event; true lets the event through, and only event types
        // not listed here return false.
        boolean isEventProcessed = true;

        // dispatch events
        if (event instanceof LookupEvt) {
            // Pre state machine processing
            // no need for pre-state machine processing, fall through.
        } else if (event instanceof LookupFailedEvt) {
            isEventProcessed = handleLookupFailed((LookupFailedEvt) event);
        } else if (event instanceof CaptchaLaunchEvent) {
            isEventProcessed = handleCaptchaLaunch((CaptchaLaunchEvent) event);
        } else if (event instanceof CaptchaValidationEvent) {
            isEventProcessed = handleCaptchaValidation((CaptchaValidationEvent) event);
        } else if (event instanceof CaptchaValidationFailedEvent) {
            isEventProcessed = handleCaptchaValidationFailed((CaptchaValidationFailedEvent) event);
        } else if (event instanceof AuthenticationEvent) {
            isEventProcessed = handleAuthentication((AuthenticationEvent) event);
        } else if (event instanceof AuthSuccessEvt) {
            isEventProcessed = handleAuthSuccess((AuthSuccessEvt) event);
        } else if (event instanceof AuthFailureEvt) {
            isEventProcessed = handleAuthFailure((AuthFailureEvt) event);
        } else if (event instanceof LogoffDoneEvt) {
            isEventProcessed = handleLogoffSuccess();
        } else if (event instanceof LogoffEvt) {
            // no need for pre-state machine processing, fall through.
        } else {
            isEventProcessed = false;
        }
        return isEventProcessed;
    }

    @Override
    public void setAuthTimeout(int timeout) {
        // Values of 50 or less are ignored and the default timeout stays; for example 30 is
        // dropped while 60 is applied to the authentication state.
        if (timeout > 50) {
            setStateTimeout(authenticationState, timeout);
        }
    }

    @Override
    public void setForegroundInfo(boolean visibilityListenerRegistered,
                                  boolean foreground,
                                  boolean userInitiatedConnection) {
        this.visibilityListenerRegistered = visibilityListenerRegistered;
        this.foreground = foreground;
        this.userInitiatedConnection = userInitiatedConnection;
    }

    @Override
    public void uninitialize()
    {
        super.uninitialize();
        // Also removes any captcha notification that CaptchaDisplayState may have left showing.
        CaptchaLauncher.dismissNotification(appContext);
    }
    
}
