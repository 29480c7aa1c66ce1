/*
 * Keeps a thread-safe map from the setting keys declared in HotspotSettings to whether each
 * setting is shown. The constructor fills in defaults through populateData, which subclasses may
 * override, and set adds, replaces or removes entries at runtime.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides mapping from key to a visibility boolean
 *
 */
public class HotspotSettingsVisibility {
	
	private static final String TAG = "HotspotSettingsVisibility";
	
	/**
	 * ConcurrentHashMap accepts no null keys or values, which is why set filters nulls before
	 * touching it.
	 */
	protected final ConcurrentHashMap<String, Boolean> mVisibility = new ConcurrentHashMap<String, Boolean>();
	
	public HotspotSettingsVisibility() {
		// This runs from the superclass constructor, so an overriding populateData executes before
		// the subclass's own field initializers.
		populateData();
	}
	
	public boolean get(String key) {
		return mVisibility.get(key);
	}
	
	/**
	 * Initialize visibility states.  Subclasses may override this.
	 */
	protected void populateData() {
		mVisibility.put(HotspotSettings.KEY_EASYWIFI_ENABLE, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_HOME_NETWORK, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_REPORT_LOCATION_ENABLE, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_AUTO_CONNECT, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_NOTIFICATIONS_ENABLED, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_HND_ENABLED, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_EVAL_LEARNING_MODE, new Boolean(true));
		// Terms of service and About default to hidden, and every other listed key defaults to
		// visible.
		mVisibility.put(HotspotSettings.KEY_IXVIRIO_TNCS, new Boolean(false));
		mVisibility.put(HotspotSettings.KEY_PERSONAL_ACCOUNTS, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_HELP, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_ABOUT, new Boolean(false));
		mVisibility.put(HotspotSettings.KEY_RADIO_CONTROL, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_BLACKHOLE_AVOIDANCE, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_HYSTERESIS, new Boolean(true));
		mVisibility.put(HotspotSettings.KEY_USAGE_SUMMARY, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_BLACKHOLE_NOTIFICATION_ENABLED, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_BLACKHOLE_CLEAR_SIGNIN, new Boolean(true));
		
	}
	
	public void set(String key, Boolean visibility) {
		Hotspot.hotspotLog(TAG, "Setting" + key + " to " + visibility);
		
		// A null visibility removes the key instead of storing it; a null key is ignored in both
		// branches.
		if (visibility == null) {
			if (key != null) {
				mVisibility.remove(key);
			}
		}
		else {
			if (key != null) {
				mVisibility.put(key, visibility);
			}
		}
	}
}
