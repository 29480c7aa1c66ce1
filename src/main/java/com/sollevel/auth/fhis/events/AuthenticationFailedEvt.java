/*
 * Event named AuthenticationFailedEvt that carries an FHIS authentication failure code, fixed at
 * construction, to the state that handles it.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Carries the FHIS failure code.
 */
public class AuthenticationFailedEvt extends StateMachineEvent {

    private final int errorCode;

    public AuthenticationFailedEvt(int errorCode) {
        super("AuthenticationFailedEvt");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
