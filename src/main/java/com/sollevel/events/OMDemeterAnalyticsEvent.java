/*
 * Event carrying an enabled flag; the no-argument constructor leaves it false.
 */
package com.sollevel.events;

public class OMDemeterAnalyticsEvent extends OMEvent {

	protected boolean enabled;

	public OMDemeterAnalyticsEvent() {
	}

	public OMDemeterAnalyticsEvent(boolean enabled) {
		this.enabled = enabled;
	}
}
