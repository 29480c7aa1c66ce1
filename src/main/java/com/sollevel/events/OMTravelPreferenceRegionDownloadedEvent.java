package com.sollevel.events;

/**
 * Its region field is never assigned in this class.
 */
public class OMTravelPreferenceRegionDownloadedEvent extends OMTravelPreferenceEvent {
	
	private String region;

	/**
	 * Return the name of the region as a String.
	 * @return String
	 */
	public String getRegion() {
		return region;
	}
}
