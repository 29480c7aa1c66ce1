package com.sollevel.events;

/**
 * Broadcast when the device shuts down.
 */
public class OMShutdownEvent extends OMEvent {
}
