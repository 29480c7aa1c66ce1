/*
 * Sends travel-preference analytics: one event lists the home country with the codes of the chosen
 * regions, and another event per downloaded region names that region's code. handleEvent picks
 * between the two by event type and ignores other types. Both share one category, fixed when the
 * class loads, and one shared tracker.
 */
package com.fendaTro.OpenMobile.analytics;

import app.analytics.ClientTracker;
import app.analytics.TrackerCategory;
import app.util.Logger;
import app.util.RegionConfig;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMTravelPreferenceHomeCountryRegionsSelectedEvent;
import com.sollevel.events.OMTravelPreferenceRegionDownloadedEvent;

import java.util.Map;

/**
 * Helper class for sending analytics event of Travel Preference, for region
 * selection and region download.
 * 
 *
 */
public class TravelPreferenceAnalyticsHelper 
{
	private ClientTracker tracker;
	private static TravelPreferenceAnalyticsHelper instance = null;
	private static final String category = TrackerCategory.TRAVEL_PREFERENCE.toString().toLowerCase();
	
	private TravelPreferenceAnalyticsHelper(ClientTracker tracker) {
		this.tracker = tracker;
	}
	
	
	private void sendRegionSelection(OMTravelPreferenceHomeCountryRegionsSelectedEvent event) {
		String homeCountryRegionsSelected;
		String homeCountry = event.getHomeCountry();
		Map<String, Boolean> regionsSelectedMap = event.getRegionsSelectedMap();
		
		StringBuilder homeCountryRegionsSelectedBuilder = new StringBuilder(homeCountry);
		homeCountryRegionsSelectedBuilder.append(" [ ");
		
		// Walks regions in RegionConfig.Region declaration order, not map order, and looks each
		// one up in the selection map by its enum name. For example, home country FR with only the
		// first and third regions selected, coded c1 and c3, yields "FR [ c1 c3 ]", and with none
		// selected it yields "FR [ ]".
		for(int index = 0; index<RegionConfig.Region.values().length; index++) {
			// If the region is selected, then add that region name in the list.
			if(regionsSelectedMap.get(RegionConfig.Region.values()[index].name()))
				homeCountryRegionsSelectedBuilder.append(RegionConfig.regionCodes.get(RegionConfig.Region.values()[index].name())).append(" ");
		}
		homeCountryRegionsSelectedBuilder.append("]");
		
		homeCountryRegionsSelected =  homeCountryRegionsSelectedBuilder.toString();
		
		Logger.debug("OM.TravelPreferenceAnalyticsHelper", "sending TP homeCountry and regionsSelected analytics = ", homeCountryRegionsSelected);
		
		tracker.sendEvent(category, "region_download_selection",homeCountryRegionsSelected, 1);
	}
	

	private void sendRegionDownloaded(OMTravelPreferenceRegionDownloadedEvent event) {
		String region = event.getRegion();
		// The event carries a region name, which is translated here to its code through the same
		// regionCodes table the selection event uses.
		String regionDownloaded = RegionConfig.regionCodes.get(region);
		Logger.debug("OM.TravelPreferenceAnalyticsHelper", "sending TP region downloaded analytics = ", regionDownloaded);
		tracker.sendEvent(category, "region_download", regionDownloaded, 1);
	}
	
	
	/**
	 * Later calls return the first instance and ignore the tracker passed in.
	 */
	public static TravelPreferenceAnalyticsHelper getInstance(ClientTracker tracker) {
		if (instance == null) {
			instance = new TravelPreferenceAnalyticsHelper(tracker);
		}

		return instance;
	}

	
	public void handleEvent(OMEvent event) {

		if (event instanceof OMTravelPreferenceHomeCountryRegionsSelectedEvent) {
			sendRegionSelection((OMTravelPreferenceHomeCountryRegionsSelectedEvent) event);
		}
		else if (event instanceof OMTravelPreferenceRegionDownloadedEvent) {
			sendRegionDownloaded((OMTravelPreferenceRegionDownloadedEvent) event);
		}
	}
	
}
