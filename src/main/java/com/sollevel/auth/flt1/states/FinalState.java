/*
 * State named FinalState; all its behaviour comes from BaseAuthState.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

/**
 * Reaching this state shuts the machine down.
 */
public class FinalState extends BaseAuthState {

    public FinalState(StateMachine sm) {
        super("FinalState", sm);
    }
}
