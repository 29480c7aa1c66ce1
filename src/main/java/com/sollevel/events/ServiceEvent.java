/*
 * Turns the generic listener into a typed one for this event. dispatchSelf casts it unchecked, so
 * a listener that is not a TypedEventListener throws ClassCastException at dispatch.
 */
package com.sollevel.events;

import app.events2.Event;
import app.events2.EventListener;
import app.events2.TypedEventListener;

/**
 * An event of the service dispatched through app.events2.EventManager to the listeners attached
 * under this class name.
 */
public class ServiceEvent extends Event {

    @Override
    @SuppressWarnings("unchecked")
    protected void dispatchSelf(EventListener listener) {
        ((TypedEventListener<ServiceEvent>) listener).onEvent(this);
    }
}
