/*
 * Runs a captcha-gated login as a state machine: lookup, then authenticate, then captcha launch,
 * captcha poll and captcha success, and finally connected, with logoff and exit paths leading back
 * to the initial state. The transition table refers to the state objects built in createStates, so
 * it relies on those fields being assigned first. Captcha events reaching onEvent become
 * CaptchaNotification or GisAuthNotification messages for the connection manager. The static
 * context set by the constructor is read later when a poll starts.
 */
package com.sollevel.auth.captcha2;

import android.content.Context;

import app.profile.ConfigManager;
import app.util.WebProbeInfo;

import com.sollevel.auth.CaptchaAuthController;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.captcha2.payload.CaptchaPayload;
import com.sollevel.auth.captcha2.states.AuthenticateState;
import com.sollevel.auth.captcha2.states.CaptchaLaunchState;
import com.sollevel.auth.captcha2.states.CaptchaPollState;
import com.sollevel.auth.captcha2.states.CaptchaSuccessState;
import com.sollevel.auth.captcha2.states.LookupState;
import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.payload.GisPollData;
import com.sollevel.auth.gis.state.GisLoginState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

public class GCAuthenticator extends GisAuthenticator implements
        CaptchaAuthController {

    /**
     * Static, so every instance shares it, and the most recently constructed authenticator's
     * context replaces the earlier one. onCaptchaPoll uses it to reach ConfigManager.
     */
    private static Context appContext2;
    protected CaptchaLaunchState captchaLaunchState;
    protected CaptchaPollState captchaPollState;
    protected CaptchaSuccessState captchaSuccessState;

    public GCAuthenticator(Context appContext) {
        super(appContext, "GCAuthenticator", "GCAuthenticator");
        appContext2 = appContext;
    }

    @Override
    public String getOwnerName() {
        return "GCAuthenticator";
    }

    @Override
    protected void initializeTransitionTable() {
        // The table is keyed by event class and source state, so the same event can lead to
        // different targets. For example, AuthSuccessEvt goes from lookup to connected, from
        // captcha success to connected, and from captcha poll to initial.
        addTransition(LookupEvt.class, initialState, lookupState);
        addTransition(LookupFailedEvt.class, lookupState, initialState);
        addTransition(AuthenticateEvt.class, lookupState,
                authenticatingState);
        addTransition(AuthSuccessEvt.class, lookupState, connectedState);
        addTransition(GCCaptchaLaunchEvt.class, authenticatingState,
                captchaLaunchState);
        addTransition(GCCaptchaPollEvt.class, captchaLaunchState,
                captchaPollState);
        addTransition(CaptchaFailureEvt.class, captchaPollState,
                initialState);
        addTransition(GCCaptchaSuccessEvt.class, captchaPollState,
                captchaSuccessState);
        addTransition(AuthSuccessEvt.class, captchaSuccessState,
                connectedState);
        addTransition(AuthFailureEvt.class, captchaSuccessState,
                initialState);
        addTransition(LogoffEvt.class, connectedState, logoffState);
        addTransition(LogoffDoneEvt.class, logoffState, initialState);
        addTransition(ExitEvt.class, exitState, finalState);
        addTransition(AuthFailureEvt.class, exitState, initialState);
        addTransition(LogoffEvt.class, exitState, logoffState);

        addTransition(AuthSuccessEvt.class, captchaPollState,
                initialState);

        // The poll state gets a timeout six times longer than the authenticating and captcha
        // success states (300 against 50). This leaves room for the user to solve the captcha
        // while polling runs.
        setStateTimeout(authenticatingState, 50);
        setStateTimeout(captchaSuccessState, 50);
        setStateTimeout(captchaPollState, 300);
    }

    @Override
    protected void createStates() {
        super.createStates();
        lookupState = new LookupState(this);
        authenticatingState = new AuthenticateState(this);
        captchaLaunchState = new CaptchaLaunchState(this);
        captchaPollState = new CaptchaPollState(this);
        new GisLoginState(this);
        captchaSuccessState = new CaptchaSuccessState(this);
    }

    @Override
    protected boolean onEvent(StateMachineEvent evt) {
        // Dispatch compares the exact runtime class, not instanceof. A subclass of one of these
        // events therefore falls through to the parent handler.
        Class<?> evtType = evt.getClass();
        if (evtType.equals(GCCaptchaLaunchEvt.class)) {
            return onCaptchaLaunch((GCCaptchaLaunchEvt) evt);
        } else if (evtType.equals(GCCaptchaPollEvt.class)) {
            return onCaptchaPoll((GCCaptchaPollEvt) evt);
        } else if (evtType.equals(GCCaptchaSuccessEvt.class)) {
            return onCaptchaSuccess((GCCaptchaSuccessEvt) evt);
        } else if (evtType.equals(CaptchaFailureEvt.class)) {
            return onCaptchaFailure((CaptchaFailureEvt) evt);
        } else if (evtType.equals(CloseCaptchaEvent.class)) {
            return onCloseCaptcha((CloseCaptchaEvent) evt);
        } else {
            return super.onEvent(evt);
        }

    }

    private boolean onCaptchaLaunch(GCCaptchaLaunchEvt evt) {
        ConnectionLog.logDiagInfoEx("GCAuthenticator", String.format(
                "Captcha landing page: %s", evt.getCaptchaURL()));
        CaptchaNotification captchaNotification = new CaptchaNotification(
                CaptchaNotification.CaptchaState.DisplayCaptcha);
        captchaNotification.setCaptchaUrl(evt.getCaptchaURL());
        notifyConnectionManager(captchaNotification);

        return true;
    }

    private boolean onCaptchaPoll(GCCaptchaPollEvt evt) {
        // The cast requires the poll event's payload to be a CaptchaPayload. It is used only
        // through its GisPollData view.
        GisPollData payload = (CaptchaPayload) evt.getPayload();
        ArrayList<WebProbeInfo> amioninfoList = ConfigManager
                .getInstance(appContext2).getAmIOnList();
        // Only the first AmIOn probe entry is attached to the payload. If the configured list is
        // empty, the payload keeps whatever entry it already had.
        if (amioninfoList.size() > 0) {
            payload.setAmIOnEntry(amioninfoList.get(0));
        }
        ConnectionLog.logDiagInfoEx("GCAuthenticator", "Starting Captcha poll");
        return true;
    }

    private boolean onCaptchaSuccess(GCCaptchaSuccessEvt evt) {
        ConnectionLog.logDiagInfoEx("GCAuthenticator",
                "Captcha page validation success");
        // Copies the inherited saveCreds flag onto the success event so the states handling it
        // know whether credentials are to be kept.
        evt.setHasDynPassword(saveCreds);
        CaptchaNotification captchaNotification = new CaptchaNotification(
                CaptchaNotification.CaptchaState.CaptchaSuccess);
        notifyConnectionManager(captchaNotification);
        return true;
    }

    /**
     * Sends two notifications in order: first the captcha UI state, then the auth result carrying
     * the same error code with a post-auth AmIOn check requested. Error code 20002 maps to
     * Timeout, and any other code, such as 500, maps to CloseCaptcha.
     */
    private boolean onCaptchaFailure(CaptchaFailureEvt evt) {
        CaptchaNotification.CaptchaState state = CaptchaNotification.CaptchaState.CloseCaptcha;
        if (evt.getErrorCode() == 20002) {
            state = CaptchaNotification.CaptchaState.Timeout;
        }
        CaptchaNotification captchaNotification = new CaptchaNotification(state);
        notifyConnectionManager(captchaNotification);

        GisAuthNotification authNotification = new GisAuthNotification(
                evt.getErrorCode());
        authNotification.setPerformPostAuthAmIOn(true);
        notifyConnectionManager(authNotification);
        return true;

    }

    /**
     * The captcha state is taken unchanged from the event, so the sender decides how the captcha
     * view closes.
     */
    private boolean onCloseCaptcha(CloseCaptchaEvent evt) {
        CaptchaNotification captchaNotification = new CaptchaNotification(
                evt.getCaptchaState());
        notifyConnectionManager(captchaNotification);
        return true;
    }

    @Override
    public void resetCaptchaPollCounter() {
        // Locks on the authenticator itself, so concurrent resets through this method run one at a
        // time together with their log line.
        synchronized (this) {
            captchaPollState.resetCaptchaPollCounter();
            ConnectionLog.info("GCAuthenticator",
                    "GC captcha poll counter reset");
        }
    }
}
