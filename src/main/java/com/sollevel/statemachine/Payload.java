/*
 * Empty abstract base with a public no-argument constructor. Subclasses add the fields.
 */
package com.sollevel.statemachine;

/**
 * Base class of the data that a {@link StateMachineEvent} carries to the state it leads to.
 * Each state casts it to the subclass it expects.
 */
public abstract class Payload {

    public Payload() {
    }
}
