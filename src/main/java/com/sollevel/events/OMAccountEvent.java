package com.sollevel.events;

/**
 * Common base of the account events.
 */
public abstract class OMAccountEvent extends OMEvent {
}
