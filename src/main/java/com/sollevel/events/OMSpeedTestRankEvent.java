/*
 * Event pairing an ApplicationType with a rank string; both are set in the constructor and only
 * read afterwards, since the class has no setters.
 */
package com.sollevel.events;

import app.profile.ProfilerParser.ApplicationType;

/**
 * Event carrying a speedtest rank for an application type.
 * 
 */
public class OMSpeedTestRankEvent extends OMEvent {

	private ApplicationType applicationType;
	private String rank;

	public OMSpeedTestRankEvent(ApplicationType applicationType, String rank) {
		this.applicationType = applicationType;
		this.rank = rank;
	}

	public ApplicationType getApplicationType() {
		return applicationType;
	}

	public String getRank() {
		return rank;
	}

}
