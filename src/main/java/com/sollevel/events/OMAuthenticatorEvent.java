/*
 * Passes an authenticator's AuthNotification to the listeners as an event. The notification is
 * stored at construction, and the getter hands back that same reference.
 */
package com.sollevel.events;

import com.sollevel.auth.AuthNotification;

/**
 * Broadcast by an authenticator with the result of its work, for the connection states that
 * wait on it.
 */
public class OMAuthenticatorEvent extends OMEvent {

    private final AuthNotification authNotification;

    public OMAuthenticatorEvent(AuthNotification authNotification) {
        this.authNotification = authNotification;
    }

    public AuthNotification getAuthNotification() {
        return authNotification;
    }
}
