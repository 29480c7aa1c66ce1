/*
 * Base for states that react to authenticator notifications. Entering subscribes one listener to
 * authenticator events. Each event is handed to the parent ThemisProbeSM through execute, then
 * routed by its notification type to one of five abstract handlers that subclasses implement.
 * Exiting removes the listener and closes the authenticators.
 */
package app.probe.loggingin;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.AuthenticatorFactory;
import app.util.Logger;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.statemachine.State;

import themis.probe.ThemisProbeSM;

public abstract class AuthenticatorState extends State {

    protected AuthenticatorEventListener authenticatorListener;
    /**
     * Kept so that notifications can be run through the parent machine's execute.
     */
    private ThemisProbeSM parentSm;

    public AuthenticatorState(String stateName, ThemisProbeSM parentSm) {
        super(stateName, parentSm);
        this.parentSm = parentSm;
    }

    private class AuthenticatorEventListener extends OMEventReceiver<OMAuthenticatorEvent> {
        @Override
        public void onEvent(final OMAuthenticatorEvent event) {
            // Handling is passed to the parent machine instead of running inside the event
            // callback, so subclass handlers run wherever parentSm.execute runs them.
            execute(new Runnable() {
                @Override
                public void run() {
                    AuthNotification notification = event.getAuthNotification();
                    dispatchAuthNotification(notification);
                }
            });
        }
    }

    private void dispatchAuthNotification(AuthNotification authResult) {
        // Dispatch the appropriate authentication result
        if (authResult == null) {
            // Log error
            Logger.error(ownerName, "error processing auth result");
        }

        // A null result is logged and then matches no branch, since instanceof is false for null.
        // A notification of any unlisted type is dropped silently. The checks run in this order,
        // so an object that is an instance of more than one listed class goes to the first match.
        if (authResult instanceof GisAuthNotification) {
            onGisAuthNotification((GisAuthNotification) authResult);
        } else if (authResult instanceof DSAuthNotification) {
            onDSAuthNotification((DSAuthNotification) authResult);
        } else if (authResult instanceof CaptchaNotification) {
            onCaptchaNotification((CaptchaNotification) authResult);
        } else if (authResult instanceof FHISAuthNotification) {
            onFHISAuthNotification((FHISAuthNotification) authResult);
        } else if (authResult instanceof FHIS2AuthNotification) {
            onFHIS2AuthNotification((FHIS2AuthNotification) authResult);
        }
    }

    protected abstract void onGisAuthNotification(GisAuthNotification result);

    protected abstract void onDSAuthNotification(DSAuthNotification result);

    protected abstract void onCaptchaNotification(CaptchaNotification result);

    protected abstract void onFHISAuthNotification(FHISAuthNotification result);

    protected abstract void onFHIS2AuthNotification(FHIS2AuthNotification result);

    protected final void registerAuthenticatorEvents() {
        // Register for Authenticator events
        if (authenticatorListener == null) {
            // The null check makes registration idempotent: a second call while subscribed adds
            // nothing.
            authenticatorListener = new AuthenticatorEventListener();
            EventCenter eventCenter = EventCenter.getInstance();
            eventCenter.subscribe(OMAuthenticatorEvent.class, authenticatorListener);
            Logger.info(ownerName, "registered for authenticator events");
        }
    }

    protected final void unregisterAuthenticatorEvents() {
        // Unregister from Authenticator events
        if (authenticatorListener != null) {
            EventCenter eventCenter = EventCenter.getInstance();
            eventCenter.unsubscribe(authenticatorListener);
            // Cleared so that a later register call subscribes again.
            authenticatorListener = null;
            Logger.info(ownerName, "unregistered for authenticator events");
        }
    }

    protected void closeAuthenticators() {
        // Close the authenticators
        AuthenticatorFactory.closeAuthenticators();
    }

    /**
     * Runs the supplied command through the parent {@link ThemisProbeSM}.
     * Used to handle the authentication notification in {@link AuthenticatorEventListener}.
     *
     * @param command the command to be executed
     */
    public void execute(Runnable command) {
        parentSm.execute(command);
    }

    /**
     * Called when becoming active state.
     *
     */
    @Override
    public void onEnter() {
        super.onEnter();
        registerAuthenticatorEvents();
    }

    /**
     * Called when becoming inactive state.
     *
     */
    @Override
    public void onExit() {
        // The listener is removed before the authenticators close, so no further notification is
        // dispatched while they shut down; the superclass exit runs last.
        unregisterAuthenticatorEvents();
        closeAuthenticators();
        super.onExit();
    }
}
