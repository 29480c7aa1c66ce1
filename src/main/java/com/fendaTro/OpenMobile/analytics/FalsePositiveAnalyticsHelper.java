/*
 * Reports a user marking or unmarking a network as a false positive. The event's SSID, MAC
 * address, profile id and coordinates are packed into one custom-dimension string and sent with a
 * connection-category event. handleEvent accepts only false-positive action events and ignores the
 * rest, and a single shared instance keeps the tracker and the category string.
 */
package com.fendaTro.OpenMobile.analytics;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.analytics2.AnalyticsParams;
import app.util.Logger;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class for sending analytics event for false positive. The class also
 * adds some custom diemension for each action of user such as current
 * location,ssid and mac address.
 * 
 *
 */
public class FalsePositiveAnalyticsHelper {

	private ClientTracker tracker;
	private String connectionType;
	private static FalsePositiveAnalyticsHelper instance = null;

	private FalsePositiveAnalyticsHelper(ClientTracker tracker) {
		// The category string is computed once here and reused for every event.
		this.connectionType = TrackerCategory.CONNECTION.toString()
				.toLowerCase();
		this.tracker = tracker;
	}

	private void sendFalsePositive(OMFalsePositiveActionEvent event) {

		OMFalsePositiveActionEvent.FalsePositiveAction action = event
				.getAction();
		String ssid = event.getSsid();
		String mac = event.getMacAddress();
		String profileId = event.getProfileId();
		String lat = event.getmLat();
		String lon = event.getmLon();
		String label = "";

		// ADD and REMOVE choose the action label; any other action, including null, leaves it
		// empty, and the event is still sent.
		if (action == OMFalsePositiveActionEvent.FalsePositiveAction.ADD) {
			label = "false+ve";
		} else if (action == OMFalsePositiveActionEvent.FalsePositiveAction.REMOVE) {
			label = "false+veRemoved";
		}

		Logger.debug("OM.FalsePositiveAnalyticsHelper",
				"Sending False positive analytics event");
		Logger.debug("OM.FalsePositiveAnalyticsHelper",
				"False Positive action = ", action, " ssid = ", ssid,
				" profileId = ", profileId);

		// Prepare the custom params.
		Map<String, String> customParamsMap = new LinkedHashMap<String, String>();
		// Insertion order fixes the encoded order: ssid, mac, profileId, Lat, Lon.
		customParamsMap.put("ssid", ssid);
		customParamsMap.put("mac", mac);
		customParamsMap.put("profileId", profileId);
		customParamsMap.put("Lat", lat);
		customParamsMap.put("Lon", lon);
		String customParams = AnalyticsParams.getCustomParam(customParamsMap);

		Logger.debug("OM.FalsePositiveAnalyticsHelper", customParams);

		// The SSID is sent twice: inside the custom parameters and again as the event label.
		tracker.sendCustomDimensionWithEvent(
				CustomDimension.Connection_Params.index(), customParams,
				connectionType, label, ssid, 1);
	}

	public static FalsePositiveAnalyticsHelper getInstance(ClientTracker tracker) {
		if (instance == null) {
			instance = new FalsePositiveAnalyticsHelper(tracker);
		}

		return instance;
	}

	public void handleEvent(OMEvent event) {

		if (event instanceof OMFalsePositiveActionEvent) {
			sendFalsePositive((OMFalsePositiveActionEvent) event);
		}
	}
}
