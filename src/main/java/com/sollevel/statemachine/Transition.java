/*
 * Immutable pair of source and target states. toString joins the two states' own texts with an
 * arrow, and a null state prints as null.
 */
package com.sollevel.statemachine;

/**
 * A move from one state to another.
 */
public class Transition {

    private final State fromState;
    private final State toState;

    public Transition(State from, State to) {
        fromState = from;
        toState = to;
    }

    public State getFromState() {
        return fromState;
    }

    public State getToState() {
        return toState;
    }

    @Override
    public String toString() {
        return String.format("%s => %s", fromState, toState);
    }
}
