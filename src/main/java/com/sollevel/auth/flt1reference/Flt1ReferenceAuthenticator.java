/*
 * Adds a logoff path to the FLT1 authenticator and swaps its authenticate state for device
 * activation. logoff posts a LogOutEvent, which moves the machine from the exit state into
 * LogOutState. That state's LogOutDoneEvent returns the machine to idle, and onEvent turns it into
 * an FLT1AuthNotification with code 26150 for the connection manager.
 */
package com.sollevel.auth.flt1reference;

import android.content.Context;

import app.passpoint.policy.ProviderConfig;
import app.util.Logger;

import com.sollevel.auth.AuthLogoffHandler;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt1.Flt1Authenticator;
import com.sollevel.auth.flt1states.ActivateDeviceState;
import com.sollevel.auth.flt1states.LogOutState;
import com.sollevel.auth.flt3.events.LogOutDoneEvent;
import com.sollevel.auth.flt3.events.LogOutEvent;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Authenticator class to handle FLT1 reference host authentications
 *
 */
public class Flt1ReferenceAuthenticator extends Flt1Authenticator implements AuthLogoffHandler {
    
    private static String logTag = "FLT1ReferenceAuthenticator"; 
    
    protected LogOutState logOutState;
    
    public Flt1ReferenceAuthenticator(Context context) {
        // The same tag serves as both names passed to the parent constructor.
        super(context, logTag, logTag);
    }
    
    private boolean handleLogOutDone(LogOutDoneEvent logoutDoneEvent) {     
        FLT1AuthNotification flt1AuthNotification = new FLT1AuthNotification(26150);
        notifyConnectionManager(flt1AuthNotification);
        return true;
    }
    
    @Override
    protected void createStates() {
        super.createStates();
        // Runs after super.createStates, so ActivateDeviceState replaces whatever authenticate
        // state the parent built.
        authenticateState = new ActivateDeviceState(this);
        logOutState = new LogOutState(this);
    }

    @Override
    protected void initializeTransitionTable() {
        // The parent's transitions are registered first, and the two logout transitions are added
        // on top of them.
        super.initializeTransitionTable();
        addTransition(LogOutEvent.class, exitState, logOutState);
        addTransition(LogOutDoneEvent.class, logOutState, idleState);
    }
    
    /**
     * Trigger the logoff sequence.
     *
     */
    @Override
    public void logoff(ProviderConfig.ApiInfo logoffApiInfo) {
        // The URL check only affects logging. The LogOutEvent is posted even when logoffApiInfo or
        // its URL is null or empty.
        if (logoffApiInfo != null && logoffApiInfo.url != null && logoffApiInfo.url.length() > 0) {
            Logger.info(logTag, " logOut URL: ", logoffApiInfo.url);
        } else {
            Logger.info(logTag, ": logoff URL not available");
        }
        StateMachineEvent logoffEvent = new LogOutEvent(logoffApiInfo, null);
        // Passes the authenticator's accumulator along so the logout states add their diagnostics
        // to the same record.
        logoffEvent.setAccumulator(accumulator);
        super.postEvent(logoffEvent);
    }
     
    @Override
    protected boolean onEvent(StateMachineEvent event) {
        boolean result = false;
        Class evtType = event.getClass();
        if (evtType.equals(LogOutDoneEvent.class)) {
            result = handleLogOutDone((LogOutDoneEvent)event);
        }
        else if(evtType.equals(LogOutEvent.class)) {
            // LogOutEvent is marked handled with no extra work. The transition table alone moves
            // the machine to LogOutState, and the event never reaches the parent handler.
            result = true;
        }else {
            result = super.onEvent(event);
        }
        return result;
    }
}
