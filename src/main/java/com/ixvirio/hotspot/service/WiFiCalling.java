/*
 * Decides when to prompt the user about WiFi calling and shows that prompt as a dialog activity.
 * triggerCheckedEnableWifiCalling checks three radio conditions and prompts if any of them holds,
 * while triggerUnCheckedEnableWifiCalling prompts without checks. Both skip the prompt when a
 * stored preference disables it or when the static alert shows a dialog is already up. The
 * dialog's do-not-remind checkbox writes that preference, and onPause and onDestroy clear alert so
 * a later trigger can start the activity again.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class WiFiCalling extends Activity {

	static final String TAG = WiFiCalling.class.getSimpleName();

	private static final String SETTINGS_PROMPT_DISABLED = "wifi-calling-prompt-disabled";
	/**
	 * Non-null while a prompt dialog is up; static so that the static trigger methods can see it.
	 */
	private static AlertDialog alert = null;
	static CheckBox checkbox = null;

	public static boolean isWifiCallingPromptDisabled(Context context) {
		// The flag lives in the private "hotspotservice" preferences file and defaults to false,
		// so the prompt stays enabled until the user opts out.
		SharedPreferences alertSettings = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return alertSettings.getBoolean(SETTINGS_PROMPT_DISABLED, false);
	}

	public static void setWifiCallingPromptDisabled(Context context) {
		SharedPreferences alertSettings = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = alertSettings.edit();
		e.putBoolean(SETTINGS_PROMPT_DISABLED, true);
		// commit writes synchronously, so the flag is stored before the dialog finishes.
		e.commit();
	}

	public static void triggerCheckedEnableWifiCalling(Context context, int state, int signalStrength) {
		Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling");
		HotspotPolicy policy = new HotspotPolicy(context);

		boolean out_of_service = (state == ServiceState.STATE_OUT_OF_SERVICE);
		if (!out_of_service) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: SERVICE_STATE == STATE_OUT_OF_SERVICE criterion not met");
		}

		// -1 and 99 mean the signal strength is unknown
		boolean signal_strength = (signalStrength != -1 && signalStrength != 99 &&
				signalStrength < policy.getValueInteger("radio-control-signal-strength-threshold"));
		// Holds only for a known value below the policy threshold: with a threshold of 10, a
		// strength of 5 qualifies, while 12 and 99 do not.
		if (!signal_strength) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Signal strength threshold criterion not met");
		}

		// If TelephonyManager cannot be loaded or the roaming state is unknown, roaming stays
		// false and only the other two criteria can trigger the prompt.
		boolean roaming = false;
		try {
			TelephonyManager tmManager = new TelephonyManager(context);
			roaming = tmManager.isNetworkRoaming();
			if (!roaming) {
				Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Roaming criterion not met");
			}
		} catch (ClassNotFoundException ex) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: No Telephony");
		} catch (TelephonyManager.RoamingStateUnknownException rsu) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Roaming state unknown");
		}

		// Any single criterion is enough; each miss above is only logged.
		if (!(out_of_service || roaming || signal_strength)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: none of the criteria met");
			return;
		}
		triggerEnableWifiCalling(context);
	}

	private static void triggerEnableWifiCalling(Context context) {
		Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling");
		if (isWifiCallingPromptDisabled(context) == true) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling: prompt disabled, return");
		} else {
			if (alert == null) {
				Intent i = new Intent(context, WiFiCalling.class);
				// NEW_TASK is needed to start an activity from a non-activity context. The other
				// flags open the activity in its own task and keep it out of the recents list.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK|
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(i);
			} else {
				Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling: dialog already up, aborting");
			}
		}
	}

	public static void triggerUnCheckedEnableWifiCalling(Context context) {
		triggerEnableWifiCalling(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(ResourceHelper.getId(this, "easywifi"));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(ResourceHelper.getId(this, "wifi_calling_dialog"), null);
		checkbox = (CheckBox) layout.findViewById(ResourceHelper.getId(this, "wifi_calling_do_not_remind_checkbox"));
		// The box starts checked, so dismissing without unticking it disables all future prompts.
		checkbox.setChecked(true);
		builder.setView(layout);
		builder.setPositiveButton(getResources().getString(ResourceHelper.getId(this, "dismiss")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (checkbox.isChecked()) {
							Hotspot.hotspotLog(TAG, "X-Radio Disabled wifi calling prompt");
							setWifiCallingPromptDisabled(WiFiCalling.this);
						}
						Hotspot.hotspotLog(TAG, "X-Radio Hit ok on the WiFi calling dialog");
						WiFiCalling.this.finish();
					}
				});
		// Back cancels the dialog, which finishes the activity without touching the preference.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Hotspot.hotspotLog(TAG, "X-Radio Hit Back on the WiFi calling dialog");
				WiFiCalling.this.finish();
			}
		});
		alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		alert = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		Hotspot.hotspotLog(TAG, "User left the WiFi calling dialog");
		// Leaving the dialog by any route finishes the activity. Clearing alert lets the next
		// trigger launch a new prompt.
		if (!isFinishing()) {
			WiFiCalling.this.finish();
		}
		alert = null;
	}
}
