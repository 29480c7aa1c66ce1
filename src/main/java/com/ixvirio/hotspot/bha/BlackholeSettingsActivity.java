package com.ixvirio.hotspot.bha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotSettingsVisibility;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Activity that shows the blackhole avoidance settings: enabling the
 * blackhole notification and clearing the stored sign-in entries.
 */
public class BlackholeSettingsActivity extends PreferenceActivity implements OnPreferenceClickListener {
	
	/**
	 * The name of the shared preferences bundle used by this activity.
	 */
	public final static String SETTINGS_BUNDLE = "blackhole_settings";
	
	private static final String TAG = "BlackholeSettingsActivity";

	/** Allows us to only show the settings you want. */
	protected HotspotSettingsVisibility mSettingsVisibility = null;

	/**
	 * Hide settings that the user should not see.
	 */
	private void adjustLayout() {
		
		//Remove the given preference if it is not enabled for the settings
		
		if (!(mSettingsVisibility.get("blackhole_notification_enabled"))) {
			// Preferences are removed from the screen here, so every later lookup of the same key
			// must first check the same visibility flag, or findPreference returns null.
			Preference pref = findPreference("blackhole_notification_enabled");
			getPreferenceScreen().removePreference(pref);
		}

		if (!(mSettingsVisibility.get("blackhole_clear_signin"))) {
			Preference pref = findPreference("blackhole_clear_signin");
			getPreferenceScreen().removePreference(pref);
		}
	}

	/**
	 * Hook on the Clear Signin Entries menu items.
	 */
	private void refreshBlackholeClearSignin() {
		
		// Guarded by the same flag adjustLayout used; without it the removed preference would be
		// null here.
		if (mSettingsVisibility.get("blackhole_clear_signin")) {
			Preference pref = findPreference("blackhole_clear_signin");
			pref.setOnPreferenceClickListener(this);
		}
	}

	/**
	 * Hook on the notification check box and show the current policy value,
	 * if the policy lets the user change it.
	 */
	private void refreshBlackholeNotificationEnabled() {
		
		if (mSettingsVisibility.get("blackhole_notification_enabled")) {
			// With no running service there is no policy, so the box keeps its stored value and
			// gets no click listener.
			if (HotspotService.getInstance() != null) {
				HotspotPolicy policy = (HotspotService.getInstance()).getHotspotPolicy();
				// When the policy forbids user changes, no listener is attached, so clicks never
				// reach onPreferenceClick and the policy is left alone.
				if (policy.isUserSettable("blackhole-avoidance")) {
					CheckBoxPreference cbp = (CheckBoxPreference)findPreference("blackhole_notification_enabled");
					cbp.setOnPreferenceClickListener(this);
					boolean currentVal = policy.getValueBoolean("blackhole-avoidance");
					cbp.setChecked(currentVal);
				}
			}
		}
	}
	
	/**
	 * Refresh all of the settings shown by this activity.
	 */
	private void refreshSettings() {
		refreshBlackholeNotificationEnabled();
		refreshBlackholeClearSignin();
	}
	
	
	/**
	 * Creates a dialog that asks the user if they want to confirm the clearing of the sign-in
	 * entries.
	 */
	private void showClearSigninEntriesConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(ResourceHelper.getString(getApplicationContext(),
				"blackhole_clear_signin_title"));
		builder.setMessage(ResourceHelper.getString(getApplicationContext(),
				"blackhole_clear_signin_confirmation"));
		
					
		String ok = ResourceHelper.getString(getBaseContext(), "ok");
		String cancel = ResourceHelper.getString(getBaseContext(), "cancel");

		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Hotspot.hotspotLog(TAG, "Clearing the sign-in options for blackholes...");
					
				// Clear the sign-in entries, and finish the current activity.
				Blackhole.getInstance().clearSigninEntries();
				// Finishing closes the settings screen once the entries are gone.
				BlackholeSettingsActivity.this.finish();
			}
		});
		
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
		});
		
		builder.create().show();
	}
	
	
	@Override
	public void onCreate(Bundle icicle) {
		// FEATURE_LEFT_ICON must be requested before super.onCreate and before any content is
		// added; requesting it later throws.
		if (ResourceHelper.getBoolean(this, "hotspot_display_app_logo_in_title_all_platforms")) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				requestWindowFeature(Window.FEATURE_LEFT_ICON);

			}
		}
		super.onCreate(icicle);
		
		addPreferencesFromResource(ResourceHelper.getId(getApplicationContext(), "blackhole_menu"));
		// A visibility object set by a caller before onCreate is kept; only when none was given is
		// a default one used.
		if (mSettingsVisibility == null)
			setSettingsVisibility(new HotspotSettingsVisibility());
		// Hiding must come before refreshSettings, which hooks only the preferences that remain.
		adjustLayout();
		refreshSettings();
	}
	
	@Override protected void onPause() { super.onPause(); }
	@Override protected void onResume() { 
		super.onResume();
		// Refreshing again on resume picks up policy changes made while the activity was hidden.
		refreshSettings();
	}
	
	
	/**
	 * Handles a click on one of the menu items.
	 * The notification check box toggles the blackhole avoidance policy value;
	 * the clear sign-in item asks the user for confirmation first.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		String key = preference.getKey();

		
		SharedPreferences settings = null;
    	// The editor is obtained but nothing is written or committed through it, so this bundle is
    	// not changed here.
    	settings = getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		HotspotPolicy policy = null;
		if (HotspotService.getInstance() != null) {
			policy = (HotspotService.getInstance()).getHotspotPolicy();
		}
		else {
			Hotspot.hotspotLog(TAG, "Warning:  hotspot service not running");
		}
		
		if (key.equals("blackhole_notification_enabled")) {
			// We might not have a policy yet.
			if (policy != null) {
				// The new value is the inverse of the policy value, not of the check box, so the
				// policy stays the source of truth even if the box had drifted.
				boolean currentVal = policy.getValueBoolean("blackhole-avoidance");
				((CheckBoxPreference)preference).setChecked(currentVal == false);  // Tickle the check box so it shows the new state.
				policy.setValueBoolean("blackhole-avoidance", currentVal == false);
				// The policy is written first so that updatePolicy sees the new value.
				Blackhole.getInstance().updatePolicy();
			}
		}
		else if (key.equals("blackhole_clear_signin")) {
			// Nothing is cleared here; clearing happens only if the user confirms in the dialog.
			showClearSigninEntriesConfirmDialog();
		}

		return true;
	}
	
	
	/**
	 * Sets the {@link HotspotSettingsVisibility} object that controls which
	 * settings are shown to the user.
	 */
	public void setSettingsVisibility(HotspotSettingsVisibility settingsVisibility) {
		mSettingsVisibility = settingsVisibility; 
	}
}
