package com.sollevel.events;

/**
 * Sent when the handheld is paired with a wearable.
 */
public class OMGearPairedEvent extends OMGearEvent {
}
