/*
 * Base preference screen that marks the app as visible or hidden as the screen resumes and pauses.
 * It also builds two preference types whose rows show multi-line titles and summaries of up to ten
 * lines. One opens an intent; the other is a switch with custom on/off labels.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.foreground.AppVisibilityHelper;

import com.fendaTro.OpenMobile.R;

public class BasePreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected class IntentPreference extends Preference {
		IntentPreference(Context context) {
			super(context);
		}

		@Override
		protected void onBindView(View view) {
			super.onBindView(view);
			TextView titleView = (TextView) view.findViewById(android.R.id.title);
			if (titleView != null) {
				titleView.setSingleLine(false);
			}

			TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
			if (summaryView != null) {
				summaryView.setMaxLines(10);
				summaryView.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
	}

	/**
	 * SwitchPreference and its switch-text setters need API level 14, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	protected class SwitchNotificationPreference extends SwitchPreference {
		public SwitchNotificationPreference(Context context) {
			super(context);
			setSwitchTextOn(R.string.nl_wifi_on);
			setSwitchTextOff(R.string.nl_wifi_off);
		}

		@Override
		protected void onBindView(View view) {
			super.onBindView(view);
			TextView titleView = (TextView) view.findViewById(android.R.id.title);
			if (titleView != null) {
				titleView.setSingleLine(false);
			}

			TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
			if (summaryView != null) {
				summaryView.setMaxLines(10);
				summaryView.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
	}


	protected Preference createIntentPreference(String title, String summary, Intent intent) {
		Preference pref = new IntentPreference(this);
		pref.setIntent(intent);
		pref.setTitle(title);
		pref.setSummary(summary);
		return pref;
	}

	protected Preference createNotificationSwitchPreference(String key, String title, String summary) {
		Preference pref = new SwitchNotificationPreference(this);
		pref.setKey(key);
		pref.setTitle(title);
		pref.setSummary(summary);
		return pref;

	}

	/**
	 * template should have one format specifier for param; for example, "Connected to %s" with
	 * "Home" gives "Connected to Home".
	 */
	protected String getSummary(String template, String param) {
		return String.format(template, param);
	}

	@Override
	protected void onPause() {
		// The visibility flag is cleared before the superclass pause and set before the superclass
		// resume, so it is already updated while the framework callbacks run.
		AppVisibilityHelper.setActivityVisibilityState(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		AppVisibilityHelper.setActivityVisibilityState(true);
		super.onResume();
	}
}
