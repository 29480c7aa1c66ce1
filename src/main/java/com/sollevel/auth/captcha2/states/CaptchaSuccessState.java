/*
 * Finishes the captcha login by passing the gateway message held in the payload to the inherited
 * GIS reply processing, as if it were the authentication reply.
 */
package com.sollevel.auth.captcha2.states;

import com.sollevel.auth.captcha2.payload.GcCaptchaSuccessPayload;
import com.sollevel.statemachine.StateMachine;

/**
 * The captcha was solved: the gateway reply that said so is the login reply, handled as GIS
 * authentication (success, failure or further polling).
 */
public class CaptchaSuccessState extends com.sollevel.auth.gis.state.AuthenticateState
{
    public CaptchaSuccessState(StateMachine stateMachine)
    {
        super("GCCaptchaSuccessState: ", stateMachine);
    }

    @Override
    public void onEnter()
    {
        reset();
        // The payload must be a GcCaptchaSuccessPayload, and its message is null unless
        // setGISMessage was called on it.
        GcCaptchaSuccessPayload payload = (GcCaptchaSuccessPayload) getPayload();
        processGISInfo(payload.getGISMessage());
    }
}
