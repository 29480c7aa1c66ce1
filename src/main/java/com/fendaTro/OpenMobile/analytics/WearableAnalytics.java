/*
 * Reports paired-wearable events to ClientTracker under the lowercased WEARABLE category, with
 * value 1 on every event. handleEvent matches the event type. Connect and notify events send the
 * network's SSID as the label under their own actions, and pairing sends action "gear" with label
 * "paired". Other types send nothing. The shared instance keeps the tracker passed to the first
 * getInstance call.
 */
package com.fendaTro.OpenMobile.analytics;

import app.analytics.ClientTracker;
import app.analytics.TrackerCategory;
import app.util.Logger;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMGearNetworkConnectEvent;
import com.sollevel.events.OMGearNetworkNotifyEvent;
import com.sollevel.events.OMGearPairedEvent;

public class WearableAnalytics
{
	private static WearableAnalytics instance;
	private ClientTracker tracker;
	private long eventValue = 1;
	/**
	 * Computed once per instance and reused for every event.
	 */
	private String category = TrackerCategory.WEARABLE.toString().toLowerCase();
	private WearableAnalytics(ClientTracker tracker)
	{
		this.tracker = tracker;
	}
	
	public static WearableAnalytics getInstance(ClientTracker tracker)
	{
		if (instance == null)
		{
			instance = new WearableAnalytics(tracker);
		}
		return instance;
	}
	
	
	public void handleEvent(OMEvent event)
	{
		if (event instanceof OMGearPairedEvent)
		{
			onGearPaired((OMGearPairedEvent)event);
		}
		else if (event instanceof OMGearNetworkNotifyEvent)
		{
			onGearNetworkNotify((OMGearNetworkNotifyEvent)event);
		}
		else if (event instanceof OMGearNetworkConnectEvent)
		{
			onGearNetworkConnect((OMGearNetworkConnectEvent) event);
		}
	}
	private void onGearNetworkConnect(OMGearNetworkConnectEvent event)
	{
		if (event instanceof OMGearNetworkConnectEvent)
		{
			Logger.debug("OM.WearableAnalyticsHelper", "sending analytics when user has clicked on the network to connect");
			
			String action = "gear_network_connect";
			// The SSID carried by the event identifies the network the user chose to connect to.
			String label = event.getSsid();
			
			tracker.sendEvent(category, action, label, eventValue);
		}
		
	}
	private void onGearNetworkNotify(OMGearNetworkNotifyEvent event)
	{
		if (event instanceof OMGearNetworkNotifyEvent)
		{
			Logger.debug("OM.WearableAnalyticsHelper", "sending analytics when the gear device is notified with a ssid");
			
			String action = "gear_network_notification";
			// The SSID sent to the wearable is reported as the label.
			String label = event.getSsid();
			
			tracker.sendEvent(category, action, label, eventValue);
		}
		
	}
	private void onGearPaired(OMGearPairedEvent event)
	{
		if (event instanceof OMGearPairedEvent)
		{
			Logger.debug("OM.WearableAnalyticsHelper", "sending analytics when handheld is paired with gear device");
			
			String action = "gear";
			String label = "paired";
			
			tracker.sendEvent(category, action, label, eventValue);
		}
		
	}

}
