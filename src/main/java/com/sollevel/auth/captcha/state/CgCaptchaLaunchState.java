/*
 * A pass-through state that, on entry, wraps the lookup's CG message in a poll event so the
 * machine moves on to polling.
 */
package com.sollevel.auth.captcha.state;

import com.sollevel.auth.captcha.model.CgLookupInfo;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.gis.parser.CGMessage;
import com.sollevel.auth.gis.state.GisBaseState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class CgCaptchaLaunchState extends GisBaseState
{
    public CgCaptchaLaunchState(StateMachine m)
    {
        super("CGCaptchaLaunchState: ", m);
    }

    protected void initiateCaptchaPolling()
    {
        // The payload must be the CgLookupInfo from lookup, or this cast throws. The accumulator
        // is passed along so diagnostics keep collecting in polling.
        CgLookupInfo lookupInfo = (CgLookupInfo) getPayload();
        CGMessage msg = lookupInfo.getCGMessage();
        StateMachineEvent launchEvt = new CGCaptchaPollEvt(msg);
        launchEvt.setAccumulator(accumulator);        
        super.postEvent(launchEvt);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        initiateCaptchaPolling();
    }
}
