package com.sollevel.events;

/**
 * Broadcast when the ACA account is suspended.
 */
public class OMAcaSuspendedEvent extends OMEvent {
}
