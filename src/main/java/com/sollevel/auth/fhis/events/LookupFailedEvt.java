/*
 * Event named LookupFailedEvt carrying an FHIS lookup failure code that cannot change after
 * construction.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Carries the FHIS failure code.
 */
public class LookupFailedEvt extends StateMachineEvent {

    private final int errorCode;

    public LookupFailedEvt(int errorCode) {
        super("LookupFailedEvt");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
