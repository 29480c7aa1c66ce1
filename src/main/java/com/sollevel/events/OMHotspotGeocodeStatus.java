package com.sollevel.events;

import java.util.List;

/**
 * Event carrying a geocode status together with a list of SSIDs
 * 
 */
public class OMHotspotGeocodeStatus extends OMEvent
{
	/**
	 * The status code is passed through unchanged, and the list is stored as given, not copied.
	 */
	private int geocodeStatus;
	private List<String> ssidList;

	public OMHotspotGeocodeStatus(int geocodeStatus, List<String> ssidList)
	{
		this.geocodeStatus = geocodeStatus;
		this.ssidList = ssidList;
	}

	public int getGeocodeStatus()
	{
		return geocodeStatus;
	}

	public List<String> getSSIDList()
	{
		return ssidList;
	}
}
