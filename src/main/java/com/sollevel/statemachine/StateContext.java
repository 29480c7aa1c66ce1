package com.sollevel.statemachine;

/**
 * Carries no members; subclasses define the data a state casts it to.
 */
public abstract class StateContext {
    /*
     * Base class for all state contexts that are passed along with state machine events.
     */
}
