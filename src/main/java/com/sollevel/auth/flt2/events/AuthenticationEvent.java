/*
 * Event that moves the FLT2 machine on to login, carrying an AuthenticationPayload built from the
 * validation's next URL and its user agent.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.payload.AuthenticationPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The captcha was validated: log in through the URL that the validation returned.
 */
public class AuthenticationEvent extends StateMachineEvent
{
    public AuthenticationEvent(String nextUrl, String userAgent)
    {
        super("AuthenticationEvent");
        payload = new AuthenticationPayload(nextUrl, userAgent);
    }

    /**
     * Writes into the payload the constructor created, so the cast holds as long as nothing
     * replaces that payload.
     */
    public void setHasDynPassword(boolean hasDynPassword)
    {
        ((AuthenticationPayload) payload).setHasDynPassword(hasDynPassword);
    }
}
