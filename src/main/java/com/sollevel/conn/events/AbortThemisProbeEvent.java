/*
 * Carries no payload; its name alone tells the state machine to abort the probe.
 */
package com.sollevel.conn.events;

/**
 * Ends a running Themis probe; the state machine returns to idle.
 */
public class AbortThemisProbeEvent extends ConnectivityEvent {

	public AbortThemisProbeEvent() {
		super("AbortThemisProbeEvent");
	}
}
