package com.sollevel.statemachine;

import android.content.Context;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;

/**
 * Base class for all state classes. States are transitioned to as triggered by
 * some events. Such events are called state machine events and an FSM (Finite
 * State Machine) can only receive events that is recognized by.
 * <p>
 * Every concrete sub-class of <code>State</code> must be bound to a particular
 * <code>StateMachine</code> object.
 *
 */
public abstract class State {

    protected final StateMachine stateMachine;
    protected final Context appContext;
    protected final String name;
    protected final String ownerName;
    protected final String stateName;
    protected Payload payload;
    protected AccumulatorGroup accumulator;
    private boolean active;

    /**
     * Constructor that takes a mandatory name parameter.
     *
     * @param name name of the state to create
     * @param machine the state machine that owns this state
     */
    public State(String name, StateMachine machine) {
        // The machine must not be null; states are normally built from createStates inside the
        // StateMachine constructor, so only fields set before that call are ready here.
        appContext = machine.getAppContext();
        this.name = name;
        // identifies the owner of this state
        ownerName = machine.getOwnerName() != null ? machine.getOwnerName() : name;
        stateName = name;
        stateMachine = machine;
    }

    /**
     * Only StateMachine toggles this: on entering the initial state and on each transition.
     */
    final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Adds an existing child {@link AccumulatorGroup} instance to this state's own {@link AccumulatorGroup}.
     * @param child the group to add
     * @return  true if child was accepted, false if rejected.
     */
    protected boolean addAccumulator(AccumulatorGroup child) {
        // Returns false while no accumulator is bound, which is the case until a transition copies
        // one in from an event or setAccumulator is called.
        if (accumulator != null && child != null) {
            accumulator.addAccumulator(child);
            return true;
        }
        return false;
    }

    /**
     * Adds an existing leaf {@link LeafAccumulator} instance to this state's own {@link AccumulatorGroup}.
     * @param leaf the leaf to add
     * @return true if leaf was accepted, false if rejected.
     */
    protected boolean addLeafAccumulator(LeafAccumulator leaf) {
        if (accumulator != null && leaf != null) {
            accumulator.addLeafAccumulator(leaf);
            return true;
        }
        return false;
    }

    /**
     * Indicates whether some other object is "equal to" this one.  As states are unique, this
     * method only checks if the called upon object is another state whose name matches this
     * state name.
     *
     * @param o the reference object with which to compare.
     * @return Returns true if this object is the same as the obj argument; false, otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Equality is by name only, and hashCode is not overridden; StateMachine keeps states as
        // HashMap keys for timeouts, which then works only by identity.
        if (o != null && o instanceof State) {
            return name.equals(((State) o).name);
        }
        return false;
    }

    /**
     * Returns the accumulator bound to this state. It is respnsibility of the
     * owner of this state to call the {@link #setAccumulator(AccumulatorGroup)} on
     * this State object.
     *
     * @return an {@link AccumulatorGroup} object.
     */
    public AccumulatorGroup getAccumulator() {
        return accumulator;
    }

    /**
     * Returns the name of this state.
     *
     * @return state name
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the Payload bound to this State.
     *
     * @return the payload
     */
    public Payload getPayload() {
        return payload;
    }

    /**
     * Indicates if the State is active.
     *
     * @return true if active, else false.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Allows derived classes to observe when they are entered into.
     * <p>
     * The base implementation does nothing.
     */
    public void onEnter() {
    }

    /**
     * Allows derived classes to observe when they are left by the stateMachine.
     * <p>
     * The base implementation does nothing.
     */
    public void onExit() {
    }

    /**
     * Callback for when this state times out
     */
    public void onTimeout() {
    }

    /**
     * Convenience method to allow derived classes to post()
     * new events.
     *
     * @param evt the event to post
     * @return true if event posted, else false.
     */
    protected boolean postEvent(StateMachineEvent evt) {
        // Delegates to the machine, which returns false when it is not running or has no handler.
        return stateMachine != null && stateMachine.postEvent(evt);
    }

    /**
     * Convenience method to allow derived classes to post()
     * new events with delay.
     *
     * @param evt the event to post
     * @return true if event posted, else false.
     */
    protected boolean postEvent(StateMachineEvent evt, long delayMillis) {
        return stateMachine != null && stateMachine.postEvent(evt, delayMillis);
    }

    /**
     * Sets the {@link AccumulatorGroup} to be bound to this state.
     *
     * @param accumulator the accumulator to bind
     */
    public void setAccumulator(AccumulatorGroup accumulator) {
        this.accumulator = accumulator;
    }

    /**
     * Set the context for this state.
     * <p/>
     * Each state is responsible for casting the context into an actual
     * StateContext class variable before using it.
     *
     * @param context State context to set
     */
    public void setContext(StateContext context) {
        // the state that needs the context will cast it to the proper subclass
    }

    /**
     * Sets the payload to be bound to this State. Each sub-class should override this
     * to provide a more specific implementation.
     *
     * @param data the payload to bind
     */
    public void setPayload(Payload data) {
        // Overwritten on every transition into this state with the triggering event's payload,
        // including null.
        payload = data;
    }

    /**
     * String representation of state
     *
     * @return state name
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Updates the state's accumulator tree with a String key-value pair.
     * @param key the key to update
     * @param value the new value
     * @return true if an accumulator was present and updated, else false.
     */
    protected boolean updateValue(String key, String value) {
        // Silently skipped when no accumulator is bound; the return value tells the caller.
        if (accumulator != null) {
            accumulator.updateValue(key, value);
            return true;
        }
        return false;
    }
}
