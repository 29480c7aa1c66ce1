/*
 * Entering the authentication step sends an HTTP request to the next URL and user agent carried in
 * an AuthenticationPayload, using the inherited request logic.
 */
package com.sollevel.auth.flt2.state;

import com.sollevel.auth.flt2.payload.AuthenticationPayload;
import com.sollevel.auth.gis.state.AuthenticateState;
import com.sollevel.statemachine.StateMachine;

/**
 * Authentication state of the FLT2 authenticator state machine
 */
public class AuthenticationState extends AuthenticateState {


    public AuthenticationState(StateMachine stateMachine)
    {
        super("FLT2AuthenticationState: ", stateMachine);
    }

    @Override
    public void onEnter() {
        // Replaces the inherited onEnter without calling it; the payload must be an
        // AuthenticationPayload or the cast fails.
        AuthenticationPayload payload = (AuthenticationPayload)getPayload();
        super.postHttpRequest(payload.getNextUrl(), payload.getUserAgent());
    }
}
