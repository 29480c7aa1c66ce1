/*
 * Receives broadcasts asking to show or remove a hotspot notification and forwards them to the
 * system notification manager. onReceive matches the intent action, builds a
 * HotspotNotificationData from the intent, and hands it to processDisplay or processClear. Each of
 * those first checks that the notification id is not -1, then asks an overridable hook
 * (allowDisplay or allowClear) before calling notify or cancel. allowDisplay reads the hotspot
 * policy from the HotspotService singleton and picks a policy flag based on the notification id.
 */
package com.ixvirio.hotspot.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

/**
 *
 * Note for developers: Make sure to add this as a receiver to your app's AndroidManifest.xml
 *	<receiver android:name="com.ixvirio.hotspot.service.HotspotNotificationReceiver"
 *      	android:exported="false" android:enabled="true">
 *			<intent-filter>
 *				<action android:name="com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION"/>
 *				<action android:name="com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION"/>
 *			</intent-filter>
 *		</receiver>
 *
 */
public class HotspotNotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "OffloaderIntentReceiver";
	
	/**
	 *  Can be overridden by subclasses
	 */
	protected boolean allowDisplay(Context context, HotspotNotificationData nData) {
		// Starts as true, so display is allowed when there is no policy or when reading it throws.
		boolean allow = true;
		try {
			HotspotPolicy hotspotPolicy = HotspotService.getInstance().getHotspotPolicy();
			if (hotspotPolicy != null) {
				// Each policy lookup passes true as its second argument, so a flag missing from
				// the policy does not block display.
				switch (nData.mNotificationId) {
				// Individual cases.  Some are allowed based on their corresponding policy parameter
				case 101:	allow = hotspotPolicy.getValueBoolean("venue-feature-enabled", true);	break;
				// Terms-and-conditions and update notifications are allowed regardless of any
				// policy flag.
				case HotspotNotificationManager.TC_NOTIFICATION_ID:
				case HotspotNotificationManager.GLOBAL_TC_NOTIFICATION_ID:
				case HotspotNotificationManager.UPDATE_NOTIFICATION_ID:
					break;
				
				case HotspotNotificationManager.USAGE_SUMMARY_DAILY_UPDATE_NOTIFICATION_ID:
				case HotspotNotificationManager.USAGE_SUMMARY_WEEKLY_UPDATE_NOTIFICATION_ID:
				case HotspotNotificationManager.USAGE_SUMMARY_MONTHLY_UPDATE_NOTIFICATION_ID:
					allow = hotspotPolicy.getValueBoolean("summary-notifications-enabled", true);
					break;
					
				// Any id not listed above is governed by the general notifications flag.
				default: allow = hotspotPolicy.getValueBoolean("notifications-enabled", true);	break;
				}
			}
		} catch (Exception e) {
			// An exception thrown before any assignment leaves allow at true.
			Hotspot.hotspotLog(TAG, "Exception in allowDisplay: " + e.toString());
		}
		return allow;
	}

	/**
	 * Can be overridden by subclasses
	 */
	protected boolean allowClear(Context context, HotspotNotificationData nData) {
		// By default, clear requests are never blocked.
		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// A null action is only logged, and any unrecognised action is ignored without a log
			// entry.
			if (action == null) {
				Hotspot.hotspotLog(TAG, Log.INFO, "Received a null action");
			} else if (action.equals("com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION")) {
				Hotspot.hotspotLog(TAG, Log.INFO, "Received a notification display");
				HotspotNotificationData nData = new HotspotNotificationData(intent);
				processDisplay(context, nData);
			} else if (action.equals("com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION")) {
				Hotspot.hotspotLog(TAG, Log.INFO, "Received a notification clear");
				HotspotNotificationData nData = new HotspotNotificationData(intent);
				processClear(context, nData);
			}
		} catch (Throwable e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}
	
	/**
	 * Processes the notification's display request
	 */
	protected void processDisplay(Context context, HotspotNotificationData nData) {
		// An id of -1 is skipped before allowDisplay runs, so the policy is not consulted for it.
		if (nData.mNotificationId != -1 && allowDisplay(context, nData)) {
			NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nManager != null) {
				Hotspot.hotspotLog(TAG, Log.INFO, "Launching notification " + nData.mNotificationId);
				// Posting with the same id replaces any notification already shown under that id,
				// and processClear cancels by that same id.
				nManager.notify(nData.mNotificationId, nData.getNotification(context));
			}
		}
	}
	
	/**
	 * Processes the notification's clear request
	 */
	protected void processClear(Context context, HotspotNotificationData nData) {
		if (nData.mNotificationId != -1 && allowClear(context, nData)) {
			Hotspot.hotspotLog(TAG, Log.INFO, "Clearing NotificationID:" + nData.mNotificationId);
			NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nManager != null) {
				nManager.cancel(nData.mNotificationId);
			}
		}
	}
}
