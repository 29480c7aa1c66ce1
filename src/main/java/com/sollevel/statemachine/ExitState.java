/*
 * Adds nothing to AnyState and carries the same NAME, so only its type tells the two apart.
 */
package com.sollevel.statemachine;

/**
 * Source state of the transitions that leave the current state whatever it is (exit, logoff,
 * connect and disconnect requests): a wildcard like {@link AnyState}.
 */
public class ExitState extends AnyState {

    public ExitState(StateMachine machine) {
        super(machine);
    }
}
