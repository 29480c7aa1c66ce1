/*
 * Immutable, package-private row tying an event class to a Transition. toString gives the event
 * class's simple name, a colon, then the transition's text. It throws NullPointerException when
 * the event class is null, while a null transition prints as null.
 */
package com.sollevel.statemachine;

/**
 * One row of the {@link TransitionTable}: the event class and the transition it triggers.
 */
final class TransitionEntry {

    private final Class<? extends StateMachineEvent> eventClass;
    private final Transition transition;

    TransitionEntry(Class<? extends StateMachineEvent> eventClass, Transition transition) {
        this.eventClass = eventClass;
        this.transition = transition;
    }

    Class<? extends StateMachineEvent> getEventClass() {
        return eventClass;
    }

    Transition getTransition() {
        return transition;
    }

    @Override
    public String toString() {
        return String.format("%s: %s", eventClass.getSimpleName(), transition);
    }
}
