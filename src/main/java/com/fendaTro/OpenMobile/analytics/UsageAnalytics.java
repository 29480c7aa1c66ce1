/*
 * Reports usage-limit events to ClientTracker through a single shared instance, which keeps the
 * tracker from the first getInstance call. A reached limit sends a plain event. A newly set limit
 * sends a custom dimension and an event together in one call. Other event types are ignored, and
 * every event carries the value 1.
 */
package com.fendaTro.OpenMobile.analytics;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.util.Logger;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.events.OMUsageLimitSetEvent;

public class UsageAnalytics
{
	private static UsageAnalytics instance;
	private ClientTracker tracker;
	private long eventValue = 1;
	
	private UsageAnalytics(ClientTracker tracker)
	{
		this.tracker = tracker;
	}
	
	public static UsageAnalytics getInstance(ClientTracker tracker)
	{
		if (instance == null)
		{
			instance = new UsageAnalytics(tracker);
		}
		return instance;
	}
	
	public void handleEvent(OMEvent event)
	{
		if (event instanceof OMUsageLimitSetEvent)
		{
			onUsageLimitSet((OMUsageLimitSetEvent) event);
		}
		else if (event instanceof OMUsageLimitReachedEvent)
		{
			onUsageLimitReached((OMUsageLimitReachedEvent) event);
		}
	}
	
	private void onUsageLimitReached(OMUsageLimitReachedEvent event)
	{
		Logger.debug("OM.UsageAnalyticHelper", "sending analytics  Usage limit has been reached");
		
		String category = TrackerCategory.USAGE_LIMIT.toString().toLowerCase();
		String action = "Usage_Limit_Reached";
		String label = "true";
		
		tracker.sendEvent(category, action, label, eventValue);
	}
	private void onUsageLimitSet(OMUsageLimitSetEvent event)
	{
		// The limit is turned into text with String.valueOf, so 500 becomes "500.0" in both the
		// dimension value and the label.
		float limit = event.getMDSLimit();
		Logger.debug("OM.UsageAnalyticHelper", "sending analytics Usage limit is set - limit = ", limit);
		
		int index = CustomDimension.Usage_Limit.index();
		String value = String.valueOf(limit);
		String category = TrackerCategory.USAGE_LIMIT.toString();
		String action = "Usage_Limit_Set";
		String label = String.valueOf(limit);
		
		tracker.sendCustomDimensionWithEvent(index, value, category, action, label, eventValue);
	}
}
