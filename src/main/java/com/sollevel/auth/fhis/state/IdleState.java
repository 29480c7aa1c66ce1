package com.sollevel.auth.fhis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Idle state of the FHIS State machine
 */
public class IdleState extends FhisBaseState
{
    public IdleState(StateMachine fhisSession)
    {
        // The class simple name serves as the state name.
        super(IdleState.class.getSimpleName(), fhisSession);
    }
}
