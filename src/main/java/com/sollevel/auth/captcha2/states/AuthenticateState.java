/*
 * Changes how the GIS login reply is handled. When the body offers a captcha and its GC details
 * parse, the state logs them, records them in the diagnostic accumulator and posts a captcha
 * launch event that carries the same accumulator. Any other reply goes to the GIS parent
 * unchanged.
 */
package com.sollevel.auth.captcha2.states;

import app.diagnostic.LeafAccumulator;
import app.http2.HttpResponse2;

import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gis.parser.GCMessage;
import com.sollevel.auth.gis.parser.GCMessageParser;
import com.sollevel.auth.gis.parser.GisUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * GIS login of the GC authenticator: a reply that asks for a captcha launches it, any other reply
 * is handled as in GIS.
 */
public class AuthenticateState extends com.sollevel.auth.gis.state.AuthenticateState
{
    public AuthenticateState(StateMachine stateMachine)
    {
        super("GCAuthenticateState: ", stateMachine);
    }

    @Override
    protected void processHttpResponse(HttpResponse2 response)
    {
        String body = response.getResponseBody();
        if (new GCMessageParser().isCaptchaAvailable(body))
        {
            GCMessage gcMessage = new GisUtil(ownerName).getGCInfo(body);
            // If a captcha is offered but getGCInfo returns null, control falls through to the GIS
            // handling below instead of failing.
            if (gcMessage != null)
            {
                ConnectionLog.i(ownerName, stateName, "captcha requested: ", gcMessage.toString());
                addLeafAccumulator(new LeafAccumulator("GISMessage", gcMessage.toString()));
                StateMachineEvent evt = new GCCaptchaLaunchEvt(gcMessage);
                evt.setAccumulator(accumulator);
                postEvent(evt);
                // Returning here keeps the parent from also handling a reply that has already led
                // to a captcha.
                return;
            }
        }
        super.processHttpResponse(response);
    }
}
