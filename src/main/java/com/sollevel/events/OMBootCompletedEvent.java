package com.sollevel.events;

/**
 * Broadcast when the device has finished booting.
 */
public class OMBootCompletedEvent extends OMEvent {
}
