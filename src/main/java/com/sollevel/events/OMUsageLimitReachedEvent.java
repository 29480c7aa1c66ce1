package com.sollevel.events;

/**
 * Broadcast when the data usage passes the limit that the user set.
 */
public class OMUsageLimitReachedEvent extends OMUsageLimitEvent {
}
