/*
 * Runs the captcha branch of a GIS login as a state machine. Lookup moves to launch, where the
 * captcha URL goes to the connection manager for display. Launch then moves to polling, and
 * polling returns to the initial state on success or failure. The states are built in createStates
 * and wired in initializeTransitionTable, and onEvent routes each captcha event to its handler
 * here. A success re-runs the login, and a failure becomes a captcha notification plus a GIS
 * notification.
 */
package com.sollevel.auth.captcha;

import android.content.Context;

import com.sollevel.auth.CaptchaAuthController;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.captcha.state.CgCaptchaLaunchState;
import com.sollevel.auth.captcha.state.CgCaptchaPollingState;
import com.sollevel.auth.captcha.state.CgLookupState;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.state.GisLoginState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

public class CgCaptchaAuthenticator extends GisAuthenticator implements CaptchaAuthController
{
	protected CgCaptchaLaunchState launchState;
	protected CgCaptchaPollingState pollingState; 
	
    /**
     * Counts successes that started a new login. It is private and this class never resets it, so
     * each instance allows at most three re-logins.
     */
    private int captchaRedirectCount = 0;
    
    public CgCaptchaAuthenticator(Context c)
    {
        super(c, "CGAuthenticator", "CGAuthenticator");
    }

    @Override
    protected void createStates()
    {
        super.createStates();

        // Swaps the superclass lookup state for the CG variant, which recognises captcha tags. The
        // transitions added below refer to these fields, so they must be set by the time
        // initializeTransitionTable runs.
        lookupState = new CgLookupState(this);
        launchState = new CgCaptchaLaunchState(this);
        pollingState = new CgCaptchaPollingState(this);
        new GisLoginState(this);
    }

    @Override
    public String getOwnerName()
    {
    	return "CGAuthenticator";
    }

    @Override
    protected void initializeTransitionTable()
    {
    	super.initializeTransitionTable();

        // Launch is accepted only from lookup and poll only from launch, which fixes the order
        // lookup, launch, polling.
        addTransition(CGCaptchaLaunchEvt.class, lookupState, launchState);
        addTransition(CGCaptchaPollEvt.class, launchState, pollingState);
        addTransition(CaptchaFailureEvt.class, pollingState, initialState);
        addTransition(CaptchaSuccessEvt.class, pollingState, initialState);

        // The polling state's own onTimeout handler reports code 20002.
        setStateTimeout(pollingState, 300);
	}

    protected boolean onCaptchaFailure(CaptchaFailureEvt e)
    {
        // Code 20003 gives GatewayReject, 20002 gives Timeout, and any other code closes the
        // captcha. For example, 17302 sends CloseCaptcha and then a GisAuthNotification carrying
        // 17302.
        CaptchaNotification.CaptchaState captchaState = CaptchaNotification.CaptchaState.CloseCaptcha;

        if(e.getErrorCode() == 20003)
            captchaState = CaptchaNotification.CaptchaState.GatewayReject;
        else if(e.getErrorCode() == 20002)
            captchaState = CaptchaNotification.CaptchaState.Timeout;

        notifyConnectionManager(new CaptchaNotification(captchaState));
        notifyConnectionManager(new GisAuthNotification(e.getErrorCode()));

        return true;
    }

    protected boolean onCaptchaLaunch(CGCaptchaLaunchEvt e)
    {
        ConnectionLog.logDiagInfoEx(
            "CGAuthenticator",
            String.format("Captcha landing page: %s",
            e.getCaptchaURL()));    
        CaptchaNotification ntf = new CaptchaNotification(
            CaptchaNotification.CaptchaState.DisplayCaptcha);
        ntf.setCaptchaUrl(e.getCaptchaURL());
        notifyConnectionManager(ntf);
        return true;
    }

    protected boolean onCaptchaPoll(CGCaptchaPollEvt e)
    {
    	ConnectionLog.logDiagInfoEx("CGAuthenticator", "Starting Captcha poll");
        return true;
    }

    protected boolean onCaptchaSuccess(CaptchaSuccessEvt e)
    {
    	ConnectionLog.logDiagInfoEx("CGAuthenticator", "Captcha page validation success");
        notifyConnectionManager(new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess));
       // The first three successes log in again. The fourth and later report 20001 instead, so a
       // gateway that keeps asking for a captcha cannot loop logins forever.
       if (++captchaRedirectCount <= 3) {
            // captcha passed, so run the login again
            super.login(null);
        }
        else {
            ConnectionLog.logDiagInfoEx("CGAuthenticator", "Exceeded captcha redirects");
            notifyConnectionManager(new GisAuthNotification(20001));
        }
    	
        return true;
    }

    @Override
    protected boolean onEvent(StateMachineEvent e)
    {
        // Dispatch compares exact classes, so a subclass of these events falls through to the
        // superclass handler.
        Class c = e.getClass();

    	if (c.equals(CGCaptchaLaunchEvt.class))
            return onCaptchaLaunch((CGCaptchaLaunchEvt) e);
    	else if (c.equals(CGCaptchaPollEvt.class))
    		return onCaptchaPoll((CGCaptchaPollEvt) e);
    	else if (c.equals(CaptchaSuccessEvt.class))
    		return onCaptchaSuccess((CaptchaSuccessEvt) e);
    	else if (c.equals(CaptchaFailureEvt.class))
    		return onCaptchaFailure((CaptchaFailureEvt) e);
    	else
    		return super.onEvent(e);
    }

    @Override
    public void resetCaptchaPollCounter()
    {
        // Locks on the authenticator so that concurrent resets are serialised; the counter itself
        // lives in the polling state.
        synchronized (this)
        {
        	pollingState.resetCaptchaPollCounter();
            ConnectionLog.info("CGAuthenticator", "CG captcha poll counter reset");
        }
    }

}
