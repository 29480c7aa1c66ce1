/*
 * State named AuthSuccessState with no behaviour beyond what BaseAuthState gives it.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The device is activated; the machine stays here until the next logout.
 */
public class AuthSuccessState extends BaseAuthState {

    public AuthSuccessState(StateMachine sm) {
        super("AuthSuccessState", sm);
    }
}
