/*
 * Event named AuthFailureEvt that carries the activation failure reason code, set once at
 * construction and read through getErrorCode.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The activation failed with the given reason code.
 */
public class AuthFailureEvt extends StateMachineEvent
{
    private final int errorCode;

    public AuthFailureEvt(int errorCode)
    {
        super("AuthFailureEvt");
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
