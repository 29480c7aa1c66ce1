package com.sollevel.events;

/**
 * Common base of the connection analytics events (tracked by the connection analytics helper).
 */
public abstract class OMConnectionAnalyticsBaseEvent extends OMEvent {
}
