/*
 * Holds one mutable flag for FLT2 login payloads; it starts false and is set through
 * AuthenticationEvent.setHasDynPassword.
 */
package com.sollevel.auth.flt2.payload;

import com.sollevel.statemachine.Payload;

/**
 * Base of the FLT2 login payloads: whether the password is a dynamic one.
 */
public class Flt2LoginPayload extends Payload
{
    private boolean hasDynPassword;

    public boolean hasDynPassword()
    {
        return hasDynPassword;
    }

    public void setHasDynPassword(boolean hasDynPassword)
    {
        this.hasDynPassword = hasDynPassword;
    }
}
