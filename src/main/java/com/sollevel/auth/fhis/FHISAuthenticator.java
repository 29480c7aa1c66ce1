/*
 * Runs the FHIS hotspot login as an event-driven state machine. login() unpacks a
 * FhisLoginRequest, stores the AmIOn probe list and the URL resolved from it, creates a fresh
 * accumulator and posts a LookupEvt, which moves the machine from idle to lookup. From lookup,
 * events lead to authentication, to the AmIOn test or to the failed state, and ExitEvt reaches the
 * final state. onEvent sees every event, and the failure and AmIOn-result handlers wrap their code
 * in an FHISAuthNotification, merge the login accumulator into the main one and broadcast it.
 * setAccumulator has to run before any such notification, because notifyConnectionManager uses
 * mainAccumulator.
 */
package com.sollevel.auth.fhis;

import android.content.Context;

import app.diagnostic.AccumulatorGroup;
import app.events2.EventCenter;
import app.profile.ConfigManager;
import app.util.WebProbeInfo;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.fhis.db.WifiIdentity;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.ExitEvt;
import com.sollevel.auth.fhis.events.LookupEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.auth.fhis.state.DoneState;
import com.sollevel.auth.fhis.state.FhisAuthenticateState;
import com.sollevel.auth.fhis.state.FhisFinalState;
import com.sollevel.auth.fhis.state.FhisLookupState;
import com.sollevel.auth.fhis.state.IdleState;
import com.sollevel.auth.fhis.state.TestAmIOnState;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.ExitState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.statemachine.StateMachine;

import java.util.ArrayList;

/**
 * State machine driving the FHIS login.
 */
public class FHISAuthenticator extends StateMachine implements AuthController {

    private static final String TAG = "FHISAuthenticator";

    /**
     * Probe list from the most recent login request; it stays null until login() runs.
     */
    private ArrayList<WebProbeInfo> amIOnList;
    /**
     * URL chosen by resolveSniffUrl during login and exposed through getLookUpUrl.
     */
    private String lookUpUrl;

    /**
     * These are built in createStates and wired in initializeTransitionTable; failedState, a
     * DoneState, is where lookup failures, authentication failures and every AmIOn test result
     * lead.
     */
    protected com.sollevel.auth.fhis.state.IdleState initialState;
    protected com.sollevel.auth.fhis.state.FhisLookupState lookupState;
    protected FhisAuthenticateState authenticateState;
    protected com.sollevel.auth.fhis.state.TestAmIOnState testAmIOnState;
    protected com.sollevel.auth.fhis.state.DoneState failedState;
    protected com.sollevel.auth.fhis.state.FhisFinalState finalState;
    protected ExitState exitState;

    /*
     * FHIS Accumulators
     */
    private AccumulatorGroup fhisAccumulator;
    /**
     * Set from outside through setAccumulator; notifyConnectionManager adds fhisAccumulator to it,
     * so it must be set before any failure or result event is handled.
     */
    protected AccumulatorGroup mainAccumulator;

    public FHISAuthenticator(Context ctx) {
        this(ctx, "FHISAuthenticator", "FHISAuthenticator");
    }

    /**
     * Subclasses can pass their own thread name and log tag; the public constructor uses
     * FHISAuthenticator for both.
     */
    protected FHISAuthenticator(Context ctx, String threadName, String tag) {
        super(ctx, threadName, tag);
    }

    /*
     * Return the first URL of the AmIOnList, or the configured default
     * when the list is empty or null.
     */
    private String resolveSniffUrl(ArrayList<WebProbeInfo> amIOnList) {
        // Only the first list entry is ever used; both the empty and the null case log an error
        // and keep the configured value read here.
        String lookUpUrl = ConfigManager.getInstance(appContext).getAmIOnUrl();
        if (amIOnList != null) {
            if (amIOnList.size() == 0) {
                ConnectionLog.e(TAG, String.format("No sniff URL configured, using default: %s", lookUpUrl));
            }
            else {
                lookUpUrl = amIOnList.get(0).getUrl();
            }
        }
        else {
            ConnectionLog.e(TAG, "AmIOnList is null. So returning DEFAULT_SNIFF_URL");
        }
        return lookUpUrl;
    }

    /**
     * Returns true so that AuthenticateEvt counts as consumed; no other work is done.
     */
    private boolean onAuthenticate(AuthenticateEvt ev) {
        return true;
    }

    /**
     * Passes the failure's error code to listeners and consumes the event.
     */
    private boolean onAuthenticationFailed(AuthenticationFailedEvt ev) {
        FHISAuthNotification fhisAuthNotification = new FHISAuthNotification(ev.getErrorCode());
        notifyConnectionManager(fhisAuthNotification);
        return true;
    }

    @Override
    protected void createStates() {
        // initializeTransitionTable refers to these fields, so they are null until this runs;
        // lookupState is the only state given the application context.
        initialState = new IdleState(this);
        lookupState = new FhisLookupState(appContext, this);
        authenticateState = new FhisAuthenticateState(this);
        testAmIOnState = new TestAmIOnState(this);
        failedState = new DoneState(this);
        finalState = new FhisFinalState(this);
        exitState = new ExitState(this);
    }

    public ArrayList<WebProbeInfo> getAmIOnList() {
        return amIOnList;
    }

    public final AccumulatorGroup getFhisAccumulator() {
        return fhisAccumulator;
    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return finalState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return initialState;
    }

    public String getLookUpUrl() {
        return lookUpUrl;
    }

    public final AccumulatorGroup getMainAccumulator() {
        return mainAccumulator;
    }

    @Override
    public String getOwnerName() {
        return TAG;
    }

    @Override
    public void initialize() {
        // Only starts the base machine; no login begins until login() posts the first event.
        super.start();
    }

    @Override
    protected void initializeTransitionTable() {
        // Initial State Transitions
        addTransition(LookupEvt.class, initialState, lookupState);

        // Lookup State Transitions
        addTransition(LookupFailedEvt.class, lookupState, failedState);
        // From lookup the flow can branch to the AmIOn test or to authentication, depending on
        // which of these events arrives while in that state.
        addTransition(TestAmIOnReqEvt.class, lookupState, testAmIOnState);
        addTransition(AuthenticateEvt.class, lookupState, authenticateState);

        // Authenticate State Transitions
        addTransition(AuthenticationFailedEvt.class, authenticateState, failedState);
        // Authentication has no success transition in this table; it either fails or moves to the
        // AmIOn test.
        addTransition(TestAmIOnReqEvt.class, authenticateState, testAmIOnState);

        // TestAmIOn State Transitions
        addTransition(TestAmIOnResultEvt.class, testAmIOnState, failedState);

        // Exit State Transitions
        addTransition(ExitEvt.class, exitState, finalState);
        // ExitEvt reaches finalState from either failedState or exitState.
        addTransition(ExitEvt.class, failedState, finalState);

        // Set State Specific Timeouts
        setStateTimeout(lookupState, 300); // timeout
    }

    @Override
    public void login(AuthResult request) {
        // request must be a FhisLoginRequest, because it is cast without a check below; any other
        // AuthResult throws ClassCastException.
        ConnectionLog.i(TAG, "******** FHISAuthenticator LOGIN ********");

        // Extract Login Parameters
        FhisLoginRequest loginData = (FhisLoginRequest) request;
        WifiIdentity fhisLoginData = loginData.getFhisLoginData();

        // SSID and BSSID travel in the LookupEvt, the event that leaves the idle state.
        String ssid = fhisLoginData.getSsid();
        String bssid = fhisLoginData.getBssid();

        // The probe list and resolved URL are stored before posting, so anything reading
        // getAmIOnList or getLookUpUrl sees this request's values.
        amIOnList = loginData.getAmIOnList();
        lookUpUrl = resolveSniffUrl(amIOnList);

        // Each login gets a fresh accumulator, which is attached to the event and later merged
        // into mainAccumulator when a notification is sent.
        fhisAccumulator = new AccumulatorGroup("FhisLoginInfo");
        StateMachineEvent event = new LookupEvt(ssid, bssid);
        event.setAccumulator(fhisAccumulator);

        // Posting LookupEvt is what moves the machine from initialState to lookupState.
        super.postEvent(event);
    }

    @Override
    public void logoff(String reason) {
        // Only logs; no event is posted and no state changes.
        ConnectionLog.i(TAG, "******** LOGOUT ********");
    }

    public void notifyConnectionManager(AuthNotification authNotification) {
        // Merges the per-login accumulator before broadcasting; if setAccumulator was never
        // called, mainAccumulator is null and this throws NullPointerException.
        mainAccumulator.addAccumulator(fhisAccumulator);
        OMAuthenticatorEvent authenticatorEvent = new OMAuthenticatorEvent(authNotification);
        EventCenter.getInstance().broadcast(authenticatorEvent);
    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // Dispatch compares exact classes, so a subclass of one of these events matches no branch
        // and is reported as not consumed.
        boolean isConsumed = false;
        Class<? extends StateMachineEvent> evtClass = event.getClass();

        if (evtClass.equals(LookupEvt.class)) {
            isConsumed = onLookup();
        }
        else if (evtClass.equals(LookupFailedEvt.class)) {
            isConsumed = onLookupFailed((LookupFailedEvt) event);
        }
        else if (evtClass.equals(TestAmIOnReqEvt.class)) {
            isConsumed = onTestAmIOnReq();
        }
        else if (evtClass.equals(TestAmIOnResultEvt.class)) {
            isConsumed = onTestAmIOnResult((TestAmIOnResultEvt) event);
        }
        else if (evtClass.equals(AuthenticateEvt.class)) {
            isConsumed = onAuthenticate((AuthenticateEvt) event);
        }
        else if (evtClass.equals(AuthenticationFailedEvt.class)) {
            isConsumed = onAuthenticationFailed((AuthenticationFailedEvt) event);
        }

        // False for any event without a branch, for example ExitEvt.
        return isConsumed;
    }

    protected boolean onLookup() {
        return true;
    }

    /**
     * Reports the lookup error code and consumes the event.
     */
    protected boolean onLookupFailed(LookupFailedEvt ev) {
        FHISAuthNotification fhisAuthNotification = new FHISAuthNotification(ev.getErrorCode());
        notifyConnectionManager(fhisAuthNotification);
        return true;
    }

    protected boolean onTestAmIOnReq() {
        return true;
    }

    /**
     * Report the AmIOn test result to the connection manager.
     *
     * @param ev State machine event carrying the result code
     */
    protected boolean onTestAmIOnResult(TestAmIOnResultEvt ev) {
        // Every result code is passed on, whatever its value.
        FHISAuthNotification fhisAuthNotification = new FHISAuthNotification(ev.getCode());
        notifyConnectionManager(fhisAuthNotification);
        return true;
    }

    @Override
    public void setAccumulator(AccumulatorGroup accu) {
        // Must be called before any notification; see notifyConnectionManager.
        mainAccumulator = accu;
    }

    /**
     * The remaining AuthController settings are accepted and ignored.
     */
    @Override
    public void setAllowedInSecureLogin(boolean flag) { // NOP
    }

    @Override
    public void setAuthRetryEnabled(boolean authRetry) { // NOP
    }

    @Override
    public void setAuthTimeout(int timeout) { // NOP
    }

    @Override
    public void setConnectionFlowAccumulator(AccumulatorGroup agroup) { // NOP
    }

    @Override
    public void setSessionId(String sessID) { // NOP
    }

    @Override
    public void setTLSProtocols(String[] methods) { // NOP
    }

    @Override
    public void setUserCreds(String username, String password, boolean setDefault) { // NOP
    }

    @Override
    public void uninitialize() {
        // Stops the base machine and pairs with initialize.
        super.shutdown();
    }
}
