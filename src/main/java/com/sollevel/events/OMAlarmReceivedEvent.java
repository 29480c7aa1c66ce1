package com.sollevel.events;

/**
 * Broadcast when the credential-check alarm goes off.
 */
public class OMAlarmReceivedEvent extends OMEvent {
}
