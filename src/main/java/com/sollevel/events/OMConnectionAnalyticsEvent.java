package com.sollevel.events;

import app.diagnostic.AccumulatorGroup;

/**
 * Connection analytics event.
 */
public class OMConnectionAnalyticsEvent extends OMConnectionAnalyticsBaseEvent {

    public enum ConnectionAnalyticsType {
        INR,
        FHIS
    }

    /**
     * Nothing is stored; listeners get only the event type.
     */
    public OMConnectionAnalyticsEvent(ConnectionAnalyticsType type, AccumulatorGroup reportGroup) {
        // the arguments are not kept
    }
}
