/*
 * Terminal FHIS state with no behaviour of its own; its name, taken from the class, is
 * FhisFinalState.
 */
package com.sollevel.auth.fhis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Final state of the FHIS state machine: reaching it shuts the machine down.
 */
public class FhisFinalState extends FhisBaseState
{
    public FhisFinalState(StateMachine fhisSession)
    {
        super(FhisFinalState.class.getSimpleName(), fhisSession);
    }
}
