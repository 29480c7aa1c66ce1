package com.sollevel.statemachine;

import app.diagnostic.AccumulatorGroup;
import com.sollevel.events.OMEvent;

/**
 * Base class for all events delivered to a state machine.
 */
public abstract class StateMachineEvent extends OMEvent {

    protected final String name;
    /**
     * Only read here; processEvent hands it to the next state's setContext, so it stays null
     * unless a subclass or package code fills it.
     */
    private StateContext context;
    /**
     * Copied onto the destination state by processEvent when this event triggers a transition;
     * null unless a subclass assigns it.
     */
    protected Payload payload;
    private AccumulatorGroup accumulator;

    /**
     * Constructor to create an event with the given name.
     * Note that there is no default no-arg constructor.
     *
     * @param name the name of this event.
     */
    public StateMachineEvent(String name) {
        this.name = name;
    }

    /**
     * Returns the accumulator for this State Machine Event.
     * This is only valid after it is set through the
     * {@link #setAccumulator(AccumulatorGroup) } method.
     *
     * @return the accumulator for this event.
     */
    public AccumulatorGroup getAccumulator() {
        return accumulator;
    }

    public StateContext getContext() {
        return context;
    }

    /**
     * Returns the name of this event.
     *
     * @return the string name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Payload for this event. The sub-class is responsible for assigning a different payload
     * object as appropriate.
     *
     * @return an instance of {@link Payload} class.
     */
    public Payload getPayload() {
        return payload;
    }

    /**
     * Sets the accumulator for this state machine event.
     *
     * @param group the accumulator to bind to this event
     */
    public void setAccumulator(AccumulatorGroup group) {
        // A null group is stored as is and later passed to the next state, replacing that state's
        // accumulator.
        accumulator = group;
    }
}
