package com.sollevel.events;

/**
 * Common base of the profile change events (activation, profile replacement, network updates).
 */
public abstract class OMProfileChangeEvent extends OMEvent {
}
