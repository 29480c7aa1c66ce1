package com.sollevel.events;

/**
 * Sent when the device's location providers were switched on or off.
 */
public class OMLocationProviderChangedEvent extends OMEvent {
}
