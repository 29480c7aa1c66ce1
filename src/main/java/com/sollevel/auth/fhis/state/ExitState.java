/*
 * A state with no behaviour of its own, named after its simple class name.
 */
package com.sollevel.auth.fhis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * This is dummy state
 */
public class ExitState extends FhisBaseState
{
    public ExitState(StateMachine fhisSession)
    {
        super(ExitState.class.getSimpleName(), fhisSession);
    }
}
