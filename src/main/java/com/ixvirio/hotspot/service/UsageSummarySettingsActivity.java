/*
 * Shows the four usage-summary frequency options as checkboxes that behave like one radio group,
 * and stores the choice in the private preferences file that UsageSummary reads. onCreate loads
 * the screen, registers this activity as the change listener on each box and makes sure all four
 * keys are stored. Each later tap goes through onPreferenceChange, which fixes the checkmarks,
 * writes one key true and the other three false, and asks the service to re-initialise usage
 * summaries.
 */
package com.ixvirio.hotspot.service;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class UsageSummarySettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private final static String TAG = "UsageSummarySettingsActivity";
	private AnalyticsReporter mAnalyticsReporter;

	/*
	 * The four checkboxes act as radio buttons: checks the chosen one and
	 * clears the other three.
	 */
	private void setPreferenceRadioButton(Preference view) {
		// Matching below is by object identity against these lookups, so at most one branch fires,
		// and a preference with any other key leaves every box unchanged.
		CheckBoxPreference none = (CheckBoxPreference) findPreference(UsageSummary.KEY_USAGE_SUMMARY_NONE);
		CheckBoxPreference daily = (CheckBoxPreference) findPreference(UsageSummary.KEY_USAGE_SUMMARY_DAILY);
		CheckBoxPreference weekly = (CheckBoxPreference) findPreference(UsageSummary.KEY_USAGE_SUMMARY_WEEKLY);
		CheckBoxPreference monthly = (CheckBoxPreference) findPreference(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY);

		if (view == none) {
			none.setChecked(true);
			daily.setChecked(false);
			weekly.setChecked(false);
			monthly.setChecked(false);
		}

		if (view == daily) {
			none.setChecked(false);
			daily.setChecked(true);
			weekly.setChecked(false);
			monthly.setChecked(false);
		}

		if (view == weekly) {
			none.setChecked(false);
			daily.setChecked(false);
			weekly.setChecked(true);
			monthly.setChecked(false);
		}

		if (view == monthly) {
			none.setChecked(false);
			daily.setChecked(false);
			weekly.setChecked(false);
			monthly.setChecked(true);
		}
	}

	private void showSetting(String key, boolean setting) {
		findPreference(key);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {	
		// The left-icon window feature has to be requested before super.onCreate sets up any
		// content, which is why this check comes first; it applies only below Honeycomb and only
		// when the resource flag is on.
		if (ResourceHelper.getBoolean(this, "hotspot_display_app_logo_in_title_all_platforms") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(ResourceHelper.getId(this, "usage_summary_menu"));

		// Each key below is written back with its current value, or its default if absent, so
		// after the commit the file holds all four entries; the defaults match UsageSummary's
		// getters, with monthly true and the rest false.
		SharedPreferences settings = getSharedPreferences(UsageSummary.SETTINGS_BUNDLE, MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();

		CheckBoxPreference cb;

		cb = (CheckBoxPreference) findPreference(UsageSummary.KEY_USAGE_SUMMARY_NONE);
		// A missing checkbox only skips listener registration; its stored value is still written.
		if (cb != null)
			cb.setOnPreferenceChangeListener(this);
		ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_NONE, settings.getBoolean(
				UsageSummary.KEY_USAGE_SUMMARY_NONE, false));

		cb = (CheckBoxPreference) findPreference(UsageSummary.KEY_USAGE_SUMMARY_DAILY);
		if (cb != null)
			cb.setOnPreferenceChangeListener(this);
		ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_DAILY, settings.getBoolean(
				UsageSummary.KEY_USAGE_SUMMARY_DAILY, false));

		cb = (CheckBoxPreference) findPreference(UsageSummary.KEY_USAGE_SUMMARY_WEEKLY);
		if (cb != null)
			cb.setOnPreferenceChangeListener(this);
		ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_WEEKLY, settings.getBoolean(
				UsageSummary.KEY_USAGE_SUMMARY_WEEKLY, false));

		cb = (CheckBoxPreference) findPreference(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY);
		if (cb != null)
			cb.setOnPreferenceChangeListener(this);
		ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY, settings.getBoolean(
				UsageSummary.KEY_USAGE_SUMMARY_MONTHLY, true));
		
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
		SharedPreferences settings = getSharedPreferences(UsageSummary.SETTINGS_BUNDLE, MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		String key = preference.getKey();

		// The checkmarks are reset before newValue is looked at, so even a tap that tries to clear
		// the selected box leaves it checked.
		setPreferenceRadioButton(preference);

		// Only a box being turned on changes the stored choice, and each branch writes all four
		// keys, leaving only the tapped one true.
		if ((Boolean) newValue) {
			if (key.equals(UsageSummary.KEY_USAGE_SUMMARY_NONE)) {
                mAnalyticsReporter.settingPressed( key, true);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_NONE, true);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_DAILY, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_WEEKLY, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY, false);
				ed.commit();
				Hotspot.hotspotLog(TAG, "onPreferenceChange: Summary Notifications - None Selected");
			
			}else if (key.equals(UsageSummary.KEY_USAGE_SUMMARY_DAILY)) {
                mAnalyticsReporter.settingPressed( key, true);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_NONE, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_DAILY, true);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_WEEKLY, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY, false);
				ed.commit();
				Hotspot.hotspotLog(TAG, "onPreferenceChange: Summary Notifications - Daily Selected");
			
			} else if (key.equals(UsageSummary.KEY_USAGE_SUMMARY_WEEKLY)) {
                mAnalyticsReporter.settingPressed( key, true);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_NONE, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_DAILY, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_WEEKLY, true);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY, false);
				ed.commit();
				Hotspot.hotspotLog(TAG, "onPreferenceChange: Summary Notifications - Weekly Selected");
					
			} else if (key.equals(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY)) {
                mAnalyticsReporter.settingPressed( key, true);
				
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_NONE, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_DAILY, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_WEEKLY, false);
				ed.putBoolean(UsageSummary.KEY_USAGE_SUMMARY_MONTHLY, true);
				ed.commit();
				Hotspot.hotspotLog(TAG, "onPreferenceChange: Summary Notifications - Monthly Selected");
		}

			// Runs after the commit, so the service sees the new frequency; it is reached even
			// when no key matched.
			HotspotService.getInstance().initUsageSummary();
		} else {
			// Returning false makes the framework drop the unchecking, so the selection changes
			// only when another box is checked.
			ret = false;
		}
		return (ret);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
