package com.sollevel.events;

/**
 * Common base of the usage limit events.
 */
public abstract class OMUsageLimitEvent extends OMEvent {
}
