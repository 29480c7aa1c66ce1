/*
 * Adds no behaviour to State beyond the fixed name, so every instance carries NAME whatever
 * machine it is built for.
 */
package com.sollevel.statemachine;

/**
 * Wildcard source state: a transition added from it is taken for its event in whatever state
 * the machine is, unless the current state has its own transition for that event. It is never
 * entered itself.
 */
public class AnyState extends State {

    /**
     * The name that {@link TransitionTable} looks up when the current state has no transition.
     */
    public static final String NAME = "AnyState";

    public AnyState(StateMachine machine) {
        super(NAME, machine);
    }
}
