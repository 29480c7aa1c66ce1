/*
 * Immutable, package-private pairing of a seconds count with its state. The count is stored as
 * given, with no check for zero or negative values.
 */
package com.sollevel.statemachine;

/**
 * The time in seconds that a state may stay current before its {@link State#onTimeout()} is called.
 */
final class StateTimeout {

    private final int timeout;
    private final State state;

    StateTimeout(int seconds, State state) {
        timeout = seconds;
        this.state = state;
    }

    int getTimeout() {
        return timeout;
    }

    State getState() {
        return state;
    }
}
