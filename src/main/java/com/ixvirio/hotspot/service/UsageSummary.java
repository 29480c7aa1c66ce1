/*
 * Reads the user's usage-summary frequency choice (none, daily, weekly or monthly) from a private
 * SharedPreferences file, and decides from the hotspot policy whether summary notifications are
 * available at all. Each getter reopens the file and reads one key. The settings screen writes the
 * choice under the same keys.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

public class UsageSummary {
	private static final String TAG = "UsageSummary";
	
	public static final String SETTINGS_BUNDLE = "usagesummarysettings";
	public static final String KEY_USAGE_SUMMARY_NONE = "usage_summary_none";
    public static final String KEY_USAGE_SUMMARY_DAILY = "usage_summary_daily";
    public static final String KEY_USAGE_SUMMARY_WEEKLY = "usage_summary_weekly";
    public static final String KEY_USAGE_SUMMARY_MONTHLY = "usage_summary_monthly";

    /**
     * Resolved once when the class is loaded, so HotspotService.getInstance() must already return
     * a live service before any member here is first used.
     */
    private static final Context appCtx = HotspotService.getInstance().getContext();
    
    public static boolean getDailyEnabled() {
		SharedPreferences settings = 
			appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_USAGE_SUMMARY_DAILY, false);
	}

	public static boolean getMonthlyEnabled() {
		SharedPreferences settings = 
			appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		// Monthly is the only key that defaults to true, so with nothing stored the monthly choice
		// counts as selected.
		return settings.getBoolean(KEY_USAGE_SUMMARY_MONTHLY, true);
	}
	
	public static boolean getNoneEnabled() {
		SharedPreferences settings = 
			appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_USAGE_SUMMARY_NONE, false);
	}
	
	public static boolean getWeeklyEnabled() {
		SharedPreferences settings = 
			appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_USAGE_SUMMARY_WEEKLY, false);
	}

	public static boolean isFeatureEnabled(Context context) {
		boolean featureEnabled;

		HotspotPolicy hsp = HotspotService.getInstance().getHotspotPolicy();

		// the feature is on whenever the policy lets the user set it
		if (hsp.isUserSettable("summary-notifications-enabled"))
			featureEnabled = true;
		else
			// it's a static value, so don't need to look at shared prefs
			featureEnabled = hsp.getValueBoolean("summary-notifications-enabled");

		Hotspot.hotspotLog(TAG, 4, "featureEnabled: Summary Notifications: " + featureEnabled);
		
		return featureEnabled;
	}
}
