/*
 * Settings screen for venue messages: a checkbox that switches the feature and a ringtone picker
 * for its sound, both stored in VenueMessage's private preferences file. onCreate loads the screen
 * and lets adjustLayout remove whichever entries the hotspot policy does not let the user set. It
 * then registers listeners and seeds the stored values. onPreferenceChange writes each change and,
 * when the feature is toggled, hides or replays the venue notification.
 */
package com.ixvirio.hotspot.service;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.view.Window;

import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class VenueMessageSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private final static String TAG = "VenueMessageSettingsActivity";	
	private AnalyticsReporter mAnalyticsReporter;

	private void showSetting(String key, boolean setting) {
		findPreference(key);
	}
	
	private void adjustLayout() {
	
		HotspotPolicy hsp = HotspotService.getInstance().getHotspotPolicy();
		
		// An entry stays on screen only when the policy marks it user-settable; otherwise the
		// value comes from the policy and the entry is removed.
		boolean showFeature = hsp.isUserSettable("venue-feature-enabled");
		boolean showQuiet  = hsp.isUserSettable("venue-message-quiet");
		
		if(!showFeature) {
			Preference pref = findPreference(VenueMessage.KEY_VENUE_MESSAGE_ENABLED);
			getPreferenceScreen().removePreference(pref);
		}
		
		if(!showQuiet) {
			Preference pref = findPreference(VenueMessage.KEY_VENUE_MESSAGE_SOUND);
			getPreferenceScreen().removePreference(pref);
		}			
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {	
		if (ResourceHelper.getBoolean(this, "hotspot_display_app_logo_in_title_all_platforms") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(ResourceHelper.getId(this, "venue_message_menu"));
        
        // Must follow addPreferencesFromResource so there is something to remove, and must precede
        // the lookups below, which then find no removed entry and skip its listener.
        adjustLayout();
        
		SharedPreferences settings = getSharedPreferences(VenueMessage.SETTINGS_BUNDLE, MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		CheckBoxPreference cb;
		String val;

		cb = (CheckBoxPreference) findPreference(VenueMessage.KEY_VENUE_MESSAGE_ENABLED);
		if (cb != null)
			cb.setOnPreferenceChangeListener(this);
		ed.putBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, settings.getBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, true));
		ed.commit();

		RingtonePreference rb = (RingtonePreference) findPreference(VenueMessage.KEY_VENUE_MESSAGE_SOUND);
		if (rb != null)
			rb.setOnPreferenceChangeListener(this);
		// With no stored sound, the system default notification sound URI is saved, so a sound
		// stays stored until the user picks another.
		val = settings.getString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, settings.getString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, "content://settings/system/notification_sound"));
		ed.putString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, val);
		ed.commit();

		mAnalyticsReporter = new AnalyticsReporter(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = true;
		SharedPreferences settings = getSharedPreferences(VenueMessage.SETTINGS_BUNDLE, MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		String key = preference.getKey();
		Hotspot.hotspotLog(TAG, "onPreferenceChange: " + key + ",value=" + newValue.toString());

		if (key.equals(VenueMessage.KEY_VENUE_MESSAGE_ENABLED)) {
			final boolean useVMfeature = (Boolean) newValue;

			mAnalyticsReporter.settingPressed( key, useVMfeature);
			
			ed.putBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, useVMfeature);

			ed.commit();

			// Turning the feature off hides the venue notification at once. Turning it on replays
			// the cached post-login info only when both the SSID and the BSSID saved with the last
			// shown message still match the current network.
			if (useVMfeature == false) {
				VenueMessage.hideNotificationIcon();
			} else {
				if (VenueMessage.lastSsidMatchesCurrent() && VenueMessage.lastBssidMatchesCurrent())
					VenueMessage.replayLastPostLoginInfo();
			}

		} else if (key.equals(VenueMessage.KEY_VENUE_MESSAGE_SOUND)) {
			// The picker reports its choice as a URI string, which playNotification parses; an
			// empty string makes it play nothing.
			ed.putString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, newValue.toString());
			ed.commit();
		}
		return (ret);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
