package com.sollevel.events;

public class OMAppOptOutEvent extends OMEvent {

    /**
     * Listeners cannot tell opt-in from opt-out with this event.
     */
    public OMAppOptOutEvent(boolean appOptedOut) {
        // the flag is not kept
    }
}
