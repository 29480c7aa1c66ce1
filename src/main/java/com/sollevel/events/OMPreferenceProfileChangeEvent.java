package com.sollevel.events;

/**
 * Sent when the active network preference profile changed.
 */
public class OMPreferenceProfileChangeEvent extends OMEvent {
}
