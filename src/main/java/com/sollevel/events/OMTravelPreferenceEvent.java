package com.sollevel.events;

/**
 * Common base of the travel preference events.
 */
public abstract class OMTravelPreferenceEvent extends OMEvent {
}
