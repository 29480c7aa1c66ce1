package com.sollevel.events;

/**
 * Asks Demeter to record a heartbeat; broadcast by the heartbeat job and alarm.
 */
public class OMHeartBeatRecordEvent extends OMEvent {
}
