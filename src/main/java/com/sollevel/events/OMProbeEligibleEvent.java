/*
 * Carries one flag fixed at construction: true when the probe-eligible state is entered, false
 * when it is left.
 */
package com.sollevel.events;

/**
 * Sent when the connection manager enters (true) or leaves (false) a state in which a Themis probe
 * may run.
 */
public class OMProbeEligibleEvent extends OMEvent {
    private final boolean entered;

    public OMProbeEligibleEvent(boolean entered) {
        this.entered = entered;
    }

    public boolean isEntered() {
        return entered;
    }
}
