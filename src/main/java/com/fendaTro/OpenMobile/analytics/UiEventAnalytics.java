/*
 * Turns UI events into ClientTracker calls. handleEvent picks a handler by the event's runtime
 * type. Each handler builds a category, action and label with a value of 1; for preferences it may
 * also send a snapshot of three user settings as a custom dimension. Opt-out events and any
 * unmatched type send nothing. The single shared instance keeps the context and tracker given on
 * the first getInstance call.
 */
package com.fendaTro.OpenMobile.analytics;

import android.content.Context;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.analytics2.AnalyticsParams;
import app.wifi.WifiNetwork;
import app.profile.UserPref;
import app.util.Logger;

import com.fendaTro.OpenMobile.support.NotificationSettings;
import com.sollevel.events.OMActivityEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMPreferenceCheckedEvent.PreferenceType;
import com.sollevel.events.OMTakeATourViewedEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UiEventAnalytics
{
	private static UiEventAnalytics 	instance;
	private Context 					context;
	private ClientTracker				tracker;

	private UiEventAnalytics(Context context, ClientTracker tracker)
	{
		this.context = context;
		this.tracker = tracker;
	}

	/**
	 * Later calls return the first instance and ignore their arguments.
	 */
	public static UiEventAnalytics getInstance(Context context, ClientTracker tracker)
	{
		if (instance == null)
		{
			instance = new UiEventAnalytics(context, tracker); 
		}
		
		return instance;
	}	
	
	public void handleEvent(OMEvent event)
	{
		if (event instanceof OMButtonTappedEvent)
		{
			onButtonTapped((OMButtonTappedEvent) event);
		}
		else if (event instanceof OMVisibleWifiNetworksEvent)
		{
			onVisibleWifiNetworks((OMVisibleWifiNetworksEvent) event);
		}
		else if (event instanceof OMTakeATourViewedEvent)
		{
			onTakeATourViewed((OMTakeATourViewedEvent) event);
		}
		else if (event instanceof OMPreferenceCheckedEvent)
		{
			onPreferenceChecked((OMPreferenceCheckedEvent) event);
		}
		else if (event instanceof OMActivityEvent)
		{
			onActivityEvent((OMActivityEvent) event); 
		}
		else if (event instanceof OMAppOptOutEvent)
		{
			// opt-out events are not reported
		}
	}
	
	private void onActivityEvent(OMActivityEvent event)
	{
		if (event.isStart())
		{
			tracker.sendActivityStart(event.getActivity());
		}
		else
		{
			tracker.sendActivityStop(event.getActivity());
		}
	}
	
	private void onButtonTapped(OMButtonTappedEvent event)
	{
		Enum<?> buttonTapped = event.getButtonTapped();
		
		// Categories are sent as the lowercased enum string, and the button label is lowercased
		// the same way.
		String category = TrackerCategory.UI_ACTION.toString().toLowerCase();
		String action = "btn_tapped";
		String label = buttonTapped.toString().toLowerCase();
		long value = 1;
		
		Logger.debug("ButtonTappedAnalyitcHelper", "sending Button tapped = ", label);
		tracker.sendEvent(category, action, label, value);
	}
	
	/**
	 * Counts only networks flagged as directory networks, and that count, not the full list size,
	 * becomes the label. For 6 visible networks of which 2 are directory networks, the event
	 * carries label "2" and value 1; an empty list gives "0".
	 */
	private void onVisibleWifiNetworks(OMVisibleWifiNetworksEvent event)
	{
		long numOfIpassNetworks = 0;

		List<WifiNetwork> listOfNetworks = event.getListOfNetworks();
		for (WifiNetwork wifiNetwork : listOfNetworks)
		{
			if (wifiNetwork.isDirectoryNetwork())
			{
				numOfIpassNetworks += 1;
			}
		}

		Logger.debug("ButtonTappedAnalyitcHelper", "Sending Visible networks analytics");
		Logger.debug("ButtonTappedAnalyitcHelper", "Num of networks = ", listOfNetworks.size(), " Num of iPass Networks = ",
				numOfIpassNetworks);

		String category = TrackerCategory.CONNECTION.toString().toLowerCase();
		String action = "visibleiPassNetworks";
		String label = String.valueOf(numOfIpassNetworks);
		long value = 1;

		tracker.sendEvent(category, action, label, value);
	}

	/**
	 * Reads the current autoconnect, hotspot offline data and notification settings and encodes
	 * each as "1" or "0" under a three-letter key. For example, autoconnect on with the rest off
	 * gives aut=1, hsf=0, ntf=0, which AnalyticsParams formats into the dimension string.
	 */
	private String buildCustomParams()
	{
		boolean hotSpotOfflineDataSetting = UserPref.getInstance(context).isHotspotOfflineDataOn();
		boolean notificationSetting = NotificationSettings.getInstance(context).isAllNotificationsEnabled();
		boolean autoconnect = UserPref.getInstance(context).isAutoconnect();

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("aut", autoconnect ? "1" : "0");
		paramMap.put("hsf", hotSpotOfflineDataSetting ? "1" : "0");
		paramMap.put("ntf", notificationSetting ? "1" : "0");

		return AnalyticsParams.getCustomParam(paramMap);
	}

	private void onPreferenceChecked(OMPreferenceCheckedEvent event)
	{
		PreferenceType preference = event.getPreferenceType();
		boolean isChecked = event.isEnabled();
		
		Logger.debug("ButtonTappedAnalyitcHelper", "Preference = ", preference, " isChecked = ", isChecked );
		
		String category = TrackerCategory.UI_ACTION.toString().toLowerCase();
		String action = "pref_checked";
		String label = "";
		String customParams = "";
		long value = 1;
		
		// AUTO_CONNECT and NOTIFICATIONS send an on/off event and then the settings snapshot. The
		// battery whitelist sends only its own dimension: "ignored" when enabled, "denied"
		// otherwise. Every other preference sends just the snapshot, with no event.
		switch(preference)
		{
		case AUTO_CONNECT:
			label = isChecked ? "autoconnect_on" : "autoconnect_off";
			tracker.sendEvent(category, action, label, value);
			customParams = buildCustomParams();
			Logger.debug("ButtonTappedAnalyitcHelper", "Sending USER_PREFERENCES analytics" );
			tracker.sendCustomDimension(CustomDimension.User_Preferences.index(), customParams);
			break;
		case NOTIFICATIONS:
			label = isChecked ? "notification_on" : "notification_off";
			tracker.sendEvent(category, action, label, value);
			customParams = buildCustomParams();
			Logger.debug("ButtonTappedAnalyitcHelper", "Sending USER_PREFERENCES analytics" );
			tracker.sendCustomDimension(CustomDimension.User_Preferences.index(), customParams);
			break;
		case BATTERY_OPTIMIZATION_WHITELIST:
			label = event.isEnabled() ? "ignored" : "denied";
			tracker.sendCustomDimension(CustomDimension.IGNORE_BATTERY_OPTIMIZATIONS.index(), label);
			break;
		default:
			customParams = buildCustomParams();
			Logger.debug("ButtonTappedAnalyitcHelper", "Sending USER_PREFERENCES analytics" );
			tracker.sendCustomDimension(CustomDimension.User_Preferences.index(), customParams);
			break;
		}
	}

	/**
	 * Maps tour pages 1 to 5 to screen titles. Any other number gives null, which
	 * onTakeATourViewed passes on to sendScreenView unchanged.
	 */
	private String getPageTitle(int page)
	{
		switch (page)
		{
		case 1:
			return "What is iPass";
		case 2:
			return "Why iPass";
		case 3:
			return "Get Started";
		case 4:
			return "How To Connect";
		case 5:
			return "Need More Help";
		}
		return null;
	}
	
	private void onTakeATourViewed(OMTakeATourViewedEvent event)
	{
		String title = getPageTitle(event.getPageViewed());
		
		tracker.sendScreenView(title);
	}

}
