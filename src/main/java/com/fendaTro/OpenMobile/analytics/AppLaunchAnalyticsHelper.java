package com.fendaTro.OpenMobile.analytics;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.util.Logger;

import com.sollevel.events.OMAppLaunchedEvent;
import com.sollevel.events.OMEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for sending launch event to server. The Category for the event
 * is APP_LAUNCH and action is used for the type of launch.It also sends the days
 * from last launch as value and custom dimension for activation and proper ids.
 * 
 *
 */
public class AppLaunchAnalyticsHelper {

	private ClientTracker tracker;

	private static AppLaunchAnalyticsHelper instance = null;

	private AppLaunchAnalyticsHelper(ClientTracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * Sends one launch event. The action is the launch type, and the label and value are the whole
	 * days since the last launch. The activation flag is sent as a custom dimension.
	 */
	private void sendAppLaunch(OMAppLaunchedEvent event) {

		Logger.debug("OM.AppLaunchAnalyticsHelper",
				"sending App launch analytic event ");

		String category = TrackerCategory.APP_LAUNCH.toString().toLowerCase();
		String launchType = event.getLaunchType();
		long lastLaunchTime = event.getLastLaunch();
		long now = System.currentTimeMillis();
		// Whole days, rounded toward zero. For example, 1.5 days is 129600000 ms, which gives 1. A
		// last-launch time in the future gives a negative or zero result.
		long day = (now - lastLaunchTime) / 86400000L;

		Map<Integer, String> customDimensions = new HashMap<Integer, String>();

		// Use this for setting the status of activation.
		String activationCustomParam = (event.isAppActivatedState()) ? "&act=1"
				: "&act=0";

		// Category is APP_LAUNCH and Action is type,
		// label and value are the days since the last launch.
		tracker.sendCustomDimensionWithEvent(
				CustomDimension.Activation_Params.index(),
				activationCustomParam, category, launchType,
				String.valueOf(day), day);

		// If its active then send the client id, profile id and install id as custom
		// dimensions.
		if (event.isAppActivatedState()) {
			String clientId = event.getClientId();
			String profileId = event.getProfileId();
			String installId = event.getInstallId();

			customDimensions.put(CustomDimension.Client_ID.index(), clientId);
			customDimensions.put(CustomDimension.Profile_ID.index(), profileId);
			customDimensions.put(CustomDimension.Install_ID.index(), installId);

			tracker.sendCustomDimension(customDimensions);
		}
	}

	/**
	 * The tracker passed on the first call is kept, and later arguments are ignored.
	 */
	public static AppLaunchAnalyticsHelper getInstance(ClientTracker tracker) {
		if (instance == null) {
			instance = new AppLaunchAnalyticsHelper(tracker);
		}

		return instance;
	}

	public void handleEvent(OMEvent event) {

		if (event instanceof OMAppLaunchedEvent) {
			sendAppLaunch((OMAppLaunchedEvent) event);
		}
	}
}
