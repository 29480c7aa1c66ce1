/*
 * Carries the failure code of captcha validation, fixed at construction as CaptchaValidationState
 * posts it.
 */
package com.sollevel.auth.flt2.payload;

import com.sollevel.statemachine.Payload;

public class CaptchaValidationFailedPayload extends Payload
{
    private final int errorCode;

    public CaptchaValidationFailedPayload(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
