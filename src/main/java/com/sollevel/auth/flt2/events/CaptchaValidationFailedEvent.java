/*
 * Event posted when captcha validation fails; handlers read its error code from the
 * CaptchaValidationFailedPayload, not from the event.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.payload.CaptchaValidationFailedPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaValidationFailedEvent extends StateMachineEvent
{
    public CaptchaValidationFailedEvent(int errorCode)
    {
        super("CaptchaValidationFailedEvent");
        payload = new CaptchaValidationFailedPayload(errorCode);
    }
}
