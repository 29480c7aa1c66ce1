/*
 * Event that starts the captcha for a gateway session; the session id and originating server go
 * into a CaptchaPayload.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.payload.CaptchaPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The lookup found the gateway's login: show the captcha before logging in.
 */
public class CaptchaLaunchEvent extends StateMachineEvent
{
    public CaptchaLaunchEvent(String jSessionId, String originatingServer)
    {
        super("CaptchaLaunchEvent");
        payload = new CaptchaPayload(jSessionId, originatingServer);
    }

    /**
     * The network name is not a constructor argument, so callers set it after creating the event;
     * until then it stays null.
     */
    public void setNetworkName(String networkName)
    {
        ((CaptchaPayload) payload).setNetworkName(networkName);
    }
}
