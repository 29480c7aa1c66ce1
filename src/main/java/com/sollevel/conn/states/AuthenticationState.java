/*
 * Base for connection states that react to authenticator results. While such a state is active it
 * subscribes to OMAuthenticatorEvent through EventCenter, and each event's AuthNotification is
 * routed by its concrete type to one of eight abstract handlers that subclasses implement.
 * Subscribing happens in onEnter after the superclass runs. onExit unsubscribes and closes the
 * authenticators from AuthenticatorFactory before the superclass exits.
 */
package com.sollevel.conn.states;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.AuthenticatorFactory;
import app.network.ConnectionManager;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

abstract class AuthenticationState extends com.sollevel.conn.states.ConnectionState {

    /**
     * Non-null exactly while subscribed; the null checks in register and unregister make both
     * calls idempotent.
     */
    private AuthenticatorEventListener authEventListener;

    AuthenticationState(String name, ConnectionManager mgr) {
        super(name, mgr);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        registerAuthenticatorEvents();
    }

    @Override
    public void onExit() {
        unregisterAuthenticatorEvents();
        // The listener is removed before the authenticators are closed, so events raised from then
        // on are no longer received by this state.
        closeAuthenticators();
        super.onExit();
    }

    //
    // helper methods
    //
    private void closeAuthenticators() {
        AuthenticatorFactory.closeAuthenticators();
    }

    /**
     * A null notification is logged and then falls through every instanceof test, which are all
     * false for null, so no handler runs; a type not listed here is ignored without a log. The
     * tests run in order and the first match wins, which matters only if one notification class
     * extends another.
     */
    private void dispatchAuthNotification(AuthNotification notification) {
        if (notification == null )
            ConnectionLog.e(ownerName, "error processing auth result");
        if (notification instanceof GisAuthNotification) {
            onGisAuthNotification((GisAuthNotification)notification);
        } else if (notification instanceof DSAuthNotification) {
            onDSAuthNotification((DSAuthNotification)notification);
        } else if (notification instanceof CaptchaNotification){
            onCaptchaNotification((CaptchaNotification)notification);
        } else if (notification instanceof FHISAuthNotification){
            onFHISAuthNotification((FHISAuthNotification)notification);
        } else if (notification instanceof FLT1AuthNotification){
            onFLT1AuthNotification((FLT1AuthNotification) notification);
        } else if (notification instanceof FLT2AuthNotification){
            onFLT2AuthNotification((FLT2AuthNotification) notification);
        } else if (notification instanceof FHIS2AuthNotification){
            onFHIS2AuthNotification((FHIS2AuthNotification) notification);
        } else if (notification instanceof PRPAuthNotification){
        	onPRP1AuthNotification((PRPAuthNotification) notification);
		}
    }

    /**
     * Each subclass must supply a handler for every listed notification type, even ones it does
     * not expect.
     */
    protected abstract void onGisAuthNotification(GisAuthNotification gisAuthNotification);
    protected abstract void onDSAuthNotification(DSAuthNotification dsAuthNotification);
    protected abstract void onCaptchaNotification(CaptchaNotification captchaAuthNotification);
    protected abstract void onFHISAuthNotification(FHISAuthNotification fhisAuthNotification);
    protected abstract void onFLT1AuthNotification(FLT1AuthNotification flt1AuthNotification);
    protected abstract void onFLT2AuthNotification(FLT2AuthNotification flt2AuthNotification);
    protected abstract void onFHIS2AuthNotification(FHIS2AuthNotification fhis2AuthNotification);
    protected abstract void onPRP1AuthNotification(PRPAuthNotification prpAuthNotification);

    private final void registerAuthenticatorEvents() {
        if (authEventListener == null) {
            authEventListener = new AuthenticatorEventListener();
            EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class,authEventListener);
            ConnectionLog.i(ownerName, "registered for authenticator events");
        }
    }

    private void unregisterAuthenticatorEvents() {
        if (authEventListener != null) {
            EventCenter.getInstance().unsubscribe(authEventListener);
            authEventListener = null;
            ConnectionLog.i(ownerName, "unregistered for authenticator events");
        }
    }
    // event listeners

    private class AuthenticatorEventListener extends OMEventReceiver<OMAuthenticatorEvent>{

        @Override
        public void onEvent(final OMAuthenticatorEvent event) {
            // The notification is not handled in the event callback itself; dispatch is wrapped in
            // a Runnable and handed to the state's execute method.
            execute(new Runnable() {
                @Override
                public void run() {
                    AuthNotification authNotification = event.getAuthNotification();
                    dispatchAuthNotification(authNotification);
                }
            });
        }
    }
}
