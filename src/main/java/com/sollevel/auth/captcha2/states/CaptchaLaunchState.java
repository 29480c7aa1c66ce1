/*
 * Entry-only state that runs the inherited entry and then turns the launch payload's gateway
 * message into a poll event. The accumulator is passed along so that diagnostics carry on across
 * states.
 */
package com.sollevel.auth.captcha2.states;

import com.sollevel.auth.captcha2.payload.GcCaptchaLaunchPayload;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gis.state.GisBaseState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The captcha page is shown (the authenticator told the connection manager): start polling for
 * its result.
 */
public class CaptchaLaunchState extends GisBaseState
{
    public CaptchaLaunchState(StateMachine stateMachine)
    {
        super("GCCaptchaLaunchState: ", stateMachine);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // The cast assumes the state was entered with a GcCaptchaLaunchPayload; any other payload
        // throws ClassCastException.
        GcCaptchaLaunchPayload payload = (GcCaptchaLaunchPayload) getPayload();
        StateMachineEvent evt = new GCCaptchaPollEvt(payload.getGISMessage());
        evt.setAccumulator(accumulator);
        postEvent(evt);
    }
}
