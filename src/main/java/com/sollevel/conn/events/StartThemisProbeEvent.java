/*
 * Event named StartThemisProbeEvent that wraps an ordered set of probe candidates in a
 * ProbeObjectsEvent payload.
 */
package com.sollevel.conn.events;

import themis.probe.ThemisProbeCandidate;
import app.network.result.ProbeObjectsEvent;

import java.util.LinkedHashSet;

/**
 * Custom probing use case
 */

public class StartThemisProbeEvent extends ConnectivityEvent {

	public StartThemisProbeEvent(LinkedHashSet<ThemisProbeCandidate> linkedHashSet) {
		super("StartThemisProbeEvent");

		super.payload = new ProbeObjectsEvent(linkedHashSet);
	}
}
