/*
 * Carries a polling URL fixed at construction, plus a probe entry that callers may attach later
 * through the setter.
 */
package com.sollevel.auth.gis.payload;

import app.util.WebProbeInfo;

import com.sollevel.statemachine.Payload;

public class GisPollData extends Payload
{
	public GisPollData(String pollURL)
	{
		this.pollURL = pollURL;
	}
	
	/**
	 * Stays null until setAmIOnEntry is called.
	 */
	private WebProbeInfo amIOnEntry;
	
	public WebProbeInfo getAmIOnEntry() {
		return amIOnEntry;
	}

	public String getPollURL() {
		return pollURL;
	}

	public void setAmIOnEntry(WebProbeInfo amIOnEntry) {
		this.amIOnEntry = amIOnEntry;
	}

	private final String pollURL;
}
