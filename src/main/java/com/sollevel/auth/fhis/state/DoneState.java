package com.sollevel.auth.fhis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * done state of the FHIS state machine
 */
public class DoneState extends FhisBaseState
{
    public DoneState(StateMachine fhisSession)
    {
        // The class simple name serves as the state name.
        super(DoneState.class.getSimpleName(), fhisSession);
    }
}
