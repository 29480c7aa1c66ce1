package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.AnalyticsReporter;

/**
 * This class defines public variables for the HND Notification feature
 * pertaining to staticstical reporting and implements the methods to
 * maintain, update and report those counters to the Analytics sever. 
 */

public class HotspotHNDReport {
	/**
	 * Every method reopens the "hnd-counters" preferences file, so all counters, the SSID and the
	 * BSSID live in that one bundle and survive restarts.
	 */
	private static final String TAG = HotspotHNDReport.class.getSimpleName();

	private static final String SETTINGS_BUNDLE = "hnd-counters";
	
	//----------------------------------------------------------------
	// The following is used to persists HND counters for reporing
	// to the Analytics server.
	
	public final static String SETTINGS_NOTIFICATION_SHOWN	= "notification-shown";
	/**
	 * These key strings are persisted on the device, so renaming one orphans the count already
	 * stored under the old name.
	 */
	public final static String SETTINGS_NOTIFICATION_TAPPED = "notification-tapped";
	public final static String SETTINGS_YES_TAPPED			= "yes-tapped";
	public final static String SETTINGS_NO_TAPPED			= "no-tapped";
	public final static String SETTINGS_LATER_TAPPED		= "later-tapped";
	public final static String SETTINGS_HND_CONNECTIONS		= "hnd-connections";
	public final static String SETTINGS_HND_SSID			= "hnd-ssid";
	public final static String SETTINGS_HND_BSSID			= "hnd-bssid";
	
	/**
	 * Store the SSID and BSSID so we can track
	 * when the device joins this network.
	 */
	public static void addNetwork(Context context, String ssid, String bssid) {
        // Mode 0 is a private preferences file; commit() writes synchronously, so a later read
        // sees both the SSID and the BSSID together.
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();		
		editor.putString(SETTINGS_HND_SSID, ssid);
		editor.putString(SETTINGS_HND_BSSID, bssid);
		editor.commit();
	}
	
	/**
	 * Clear all of the counters for tracking this HND capability.
	 */
	public static void clearHndCounters(Context context) {
        // Removing the keys makes every later read fall back to 0 or null, so cleared counters
        // report as zeros, not as missing values.
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();		
        editor.remove(SETTINGS_NOTIFICATION_SHOWN);
        editor.remove(SETTINGS_NOTIFICATION_TAPPED);
        editor.remove(SETTINGS_YES_TAPPED);
        editor.remove(SETTINGS_NO_TAPPED);
        editor.remove(SETTINGS_LATER_TAPPED);
        editor.remove(SETTINGS_HND_CONNECTIONS);
		// The stored network is cleared here too, so getHndSsid and getHndBssid return null until
		// addNetwork runs again.
		editor.remove(SETTINGS_HND_SSID);
		editor.remove(SETTINGS_HND_BSSID);
        editor.commit();
	}

	/**
	 * Clear the stored HND network.
	 */
	public static void clearNetwork(Context context) {
        // Unlike clearHndCounters, this keeps the counters and drops only the network identity.
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();		
		editor.remove(SETTINGS_HND_SSID);
		editor.remove(SETTINGS_HND_BSSID);
        editor.commit();
	}
	
	/**
	 * Get the stored BSSID for the last HND activated network.
	 */
	public static String getHndBssid(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		// Returns null when no network has been stored or it has been cleared.
		return settings.getString(SETTINGS_HND_BSSID, null);
	}

	/**
	 * Get a comma seperated string of all HND counters for reporting
	 * to the Analytics server.
	 */
	public static String getHndHeader(Context context) {
		// The field order is fixed: shown, tapped, yes, no, later, connections. For example 5
		// shown, 2 tapped, 1 yes, 0 no, 1 later and 1 connection give "5,2,1,0,1,1", with no
		// trailing comma.
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		int shown = settings.getInt(SETTINGS_NOTIFICATION_SHOWN, 0);
		int tapped = settings.getInt(SETTINGS_NOTIFICATION_TAPPED, 0);
		int yes = settings.getInt(SETTINGS_YES_TAPPED, 0);
		int no = settings.getInt(SETTINGS_NO_TAPPED, 0);
		int later = settings.getInt(SETTINGS_LATER_TAPPED, 0);
		int connected = settings.getInt(SETTINGS_HND_CONNECTIONS, 0);
		
		StringBuilder s = new StringBuilder();
		s.append(shown).append(",");
		s.append(tapped).append(",");
		s.append(yes).append(",");
		s.append(no).append(",");
		s.append(later).append(",");
		s.append(connected);
		
		return s.toString();
	}
	
	/**
	 * Get the stored SSID for the last HND activated network.
	 */
	public static String getHndSsid(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		return settings.getString(SETTINGS_HND_SSID, null);
	}

	/**
	 * Increase the value of an existing HND counter.
	 */
	public static void incCounter(Context ctx, String setting) {
		// This is a read then a write with no lock, so two increments on different threads can
		// both read the same value and one count is lost.
		SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// An absent key counts as 0, so the first increment stores 1 and the key needs no setup.
		editor.putInt(setting, settings.getInt(setting, 0)+1);
		editor.commit();
	}

	/**
	 * Report counters to the Analytics server.
	 */
	public static void updateHndAggregateReport(Context ctx) {
		// This reads the counters but does not reset them. Nothing is sent if the reporter is
		// null, and the counters stay as they are.
		AnalyticsReporter r = HotspotService.getInstance().getAnalyticsReporter();
		if (r != null) {
			SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
	        // Each reported key pairs with one counter in the same order getHndHeader uses.
	        r.setValue("ndnts", settings.getInt(SETTINGS_NOTIFICATION_SHOWN, 0));
	        r.setValue("ndntt", settings.getInt(SETTINGS_NOTIFICATION_TAPPED, 0));
	        r.setValue("ndnty", settings.getInt(SETTINGS_YES_TAPPED, 0));
	        r.setValue("ndntn", settings.getInt(SETTINGS_NO_TAPPED, 0));
	        r.setValue("ndntl", settings.getInt(SETTINGS_LATER_TAPPED, 0));
	        r.setValue("ndccnt", settings.getInt(SETTINGS_HND_CONNECTIONS, 0));
		}
	}
}
