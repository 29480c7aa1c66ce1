/*
 * Idle state with no behavior of its own; the machine starts here and returns here after an
 * AuthFailureEvt.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

public class IdleState extends BaseAuthState {

    public IdleState(StateMachine sm) {
        super("IdleState", sm);
    }
}
