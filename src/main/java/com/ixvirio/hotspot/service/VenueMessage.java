package com.ixvirio.hotspot.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class VenueMessage {
	private static final String TAG = "VenueMessage";

	private static final String KEY_VENUE_LAST_SSID = "venue_last_ssid";
	private static final String KEY_VENUE_LAST_BSSID = "venue_last_bssid";

	public static final String KEY_VENUE_FEATURE_ENABLED = "venue_feature_enabled";
	public static final String KEY_VENUE_MESSAGE_SOUND = "venue_message_sound";
	public static final String KEY_VENUE_MESSAGE_ENABLED = "venue_message_enabled";

	public static final String SETTINGS_BUNDLE = "venuemessagesettings";

	private static final Context appCtx = HotspotService.getInstance().getContext();

	/****************************************************************************
	 * featureEnabled returns the state of the Venue Message Feature, which can 
	 * come from either the Hotspot Policy or the User Settings.  If the Policy 
	 * lets the user set it, the User Settings are returned; otherwise the 
	 * Policy value is returned.
	 */
	public static boolean featureEnabled(Context context) {
		HotspotPolicy hsp = HotspotService.getInstance().getHotspotPolicy();
		if(hsp.isUserSettable("venue-feature-enabled")) {
			SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);						
			return settings.getBoolean(KEY_VENUE_MESSAGE_ENABLED, true);
		} else {
			//if it's a static value, we can just use it.
			return hsp.getValueBoolean("venue-feature-enabled");
		}
	}

	private static String getLastBssid() {
		String ret = "";
		SharedPreferences settings = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		ret = settings.getString(KEY_VENUE_LAST_BSSID, "");
		return ret;
	}

	private static String getLastSsid() {
		String ret = "";
		SharedPreferences settings = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		ret = settings.getString(KEY_VENUE_LAST_SSID, "");
		return ret;
	}

	/**
	 * showNotificationIcon creates a Notification object with a PendingIntent
	 * and message, and sends the creation intent via the HotspotNotificationManager.
	 * 
	 */
	public void showNotificationIcon(Context context, final String message,
			final String title, String url, int block) {
		Hotspot.hotspotLog(TAG, "feature enabled: " + featureEnabled(context));

		String lUri = null;
		if (featureEnabled(context)) {
			SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
			try {
				//runtime check for quiet venue message.
				boolean playSound = true;
				HotspotPolicy hsp = HotspotService.getInstance().getHotspotPolicy();
				if(hsp.isUserSettable("venue-message-quiet")) {
					playSound = true;
				} else {
					if(!hsp.getValueBoolean("venue-message-quiet"))
						playSound = true;
					else
						playSound = false;
				}		
				if(playSound) {
					lUri = settings.getString(KEY_VENUE_MESSAGE_SOUND, null);
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception checking sound for venue message: " + e.toString());
				lUri = null;
			}
		}

		final String notUrl = (url != null) ? url : null;

		// set up the activities this notification will cause
		PendingIntent intent = null;
		if (notUrl != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(notUrl));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent = PendingIntent.getActivity(context, 0, i, 0);
		} else {
			Intent i = new Intent("com.ixvirio.hotspot.DO_NOTHING");
			i.setPackage(context.getPackageName());
			intent = PendingIntent.getBroadcast(context, 0, i, 0);
		}
		String lTitle = title;
		if (lTitle == null)
			lTitle = ResourceHelper.getString(context, "app_name");

		HotspotNotificationManager.getInstance().sendDisplayIntent(
			101, // constant for venue messages
			lTitle, 
			block,
			message,
			notUrl,
			0L,
			intent,
			null ,
			false, false, null,
			lUri, -1, null
		);
	}

	/**
	 * dismiss this notification
	 */
	public static void hideNotificationIcon() {
		HotspotNotificationManager.getInstance().hideNotification(101); // constant for venue messages
	}

	/**
	 * determine if the last know bssid, per user preference, matches the current bssid.
	 */
	public static boolean lastBssidMatchesCurrent() {
		return getLastBssid().equals(HotspotService.getInstance().getCurrentBssid());
	}

	/**
	 * determine if the last know ssid, per user preference, matches the current ssid.
	 */
	public static boolean lastSsidMatchesCurrent() {
		return getLastSsid().equals(HotspotService.getInstance().getCurrentSsid());
	}

	/**
	 * plays the sound file in the users settings when the feature is enabled.
	 */
	public static void playNotification(Context context) {
		try {
			// runtime check for venue message
			boolean runVMfeature = featureEnabled(context);

			if (runVMfeature) {
				SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
				String lUri = settings.getString(KEY_VENUE_MESSAGE_SOUND, "");
				Hotspot.hotspotLog(TAG, "playing: " + lUri);

				if (lUri.length() > 0) {
					Uri tUri = Uri.parse(lUri);
					Ringtone ret = RingtoneManager.getRingtone(context, tUri);
					ret.play();
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, e.toString());
		}
	}

	/**
	 * set last bssid, from user preference, to the current bssid;
	 */
	private static void setLastBssid() {
		setLastBssid(HotspotService.getInstance().getCurrentBssid());
	}

	/**
	 * set last bssid, from user preference, to the string passed in;
	 */
	private static void setLastBssid(String newValue) {
		SharedPreferences settings = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(KEY_VENUE_LAST_BSSID, newValue);
		ed.commit();
	}

	/**
	 * set last ssid, from user preference, to the current ssid;
	 */
	private static void setLastSsid() {
		setLastSsid(HotspotService.getInstance().getCurrentSsid());
	}

	/**
	 * set last ssid, from user preference, to the string passed in;
	 */
	private static void setLastSsid(String newValue) {
		SharedPreferences settings = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(KEY_VENUE_LAST_SSID, newValue);
		ed.commit();
	}

	/**
	 * Refreshes the post login message for the current SSID.
	 */
	public static void refreshPostLoginMessage(boolean showNotificationOnActionEnabled) {
		String currSSID = HotspotService.getInstance().getCurrentSsid();
		String currSSIDAlter = HotspotService.getInstance().getCurrentSsid();
		if (currSSID != null && currSSIDAlter != null && !currSSID.equals("") && !currSSIDAlter.equals("")) {
			refreshPostLoginMessage(new SSID(currSSID), currSSIDAlter, showNotificationOnActionEnabled);
		}
	}

	/**
	 * Refresh post login message based on the given SSID/AltSSID and display notification.
	 * 
	 * Note: the SSID used to retrieve post login message is not necessarily the current SSID, it could be the
	 * alternative SSID (AltSSID)
	 */
	public static void refreshPostLoginMessage(SSID ssid, String altSSID, boolean showNotificationOnActionEnabled) {
		String currentMessage = HotspotService.getInstance().getHotspot()
			.hotspotGetPostLoginMessage(ssid.getBytes(), altSSID);
		HotspotPostLoginInfo postLoginInfo = HotspotService.getInstance().mPostLoginInfo;

		if (currentMessage != null && currentMessage.length() > 0) {
			try {
				// Fields are delimited by a byte value 0x01:
				// message a string containing the text to show
				// url a string containing the url to go to when the notification is hit

				String message = null;
				String title = null;
				String url = null;
				String[] values = currentMessage.split("\u0001");
				if (values != null) {
					if (values.length > 0)
						message = values[0];
					if (values.length > 1)
						url = values[1];
				}
				// If there's a ": " in the text, then we define the characters before there to be
				// the title. We call functions in the HotspotNotificationManager to actually do the work.

				if (message != null) {

					int pos = message.indexOf(": ");
					String msg = null;
					if (pos >= 0) {
						title = message.substring(0, pos);
						msg = message.substring(pos + 2);
					} else {
						title = ssid.toString();
						msg = message;
					}
					HotspotNotificationManager instance = HotspotNotificationManager.getInstance();

					if (postLoginInfo.getMessage() == null && postLoginInfo.getTitle() == null
						&& postLoginInfo.getURL() == null) {

						// Nothing received yet, so always show the notification.
						instance.displayPostLoginNotification(msg, title, url,
							ResourceHelper.getId(appCtx, "post_login_icon"));
					} else {
						// We've already received an PostLoginInfo, so only send the Notification if the value has changed
						if (showNotificationOnActionEnabled == false
							|| ((postLoginInfo.getMessage() != null && postLoginInfo.getMessage().equals(msg) == false)
							|| (postLoginInfo.getTitle() != null && postLoginInfo.getTitle().equals(title) == false) || (postLoginInfo
							.getURL() != null && postLoginInfo.getURL().equals(url) == false))) {

							instance.displayPostLoginNotification(msg, title, url,
								ResourceHelper.getId(appCtx, "post_login_icon"));
						}
					}

					setLastSsid();
					setLastBssid();

				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception processing DNS message: " + currentMessage + " => " + e.toString());				
			}

		} else {
			Hotspot.hotspotLog(TAG, "Null/zero length venue message from server");
		}
	}

	/**
	 * Re-play the cached Venue Message or PostLoginInfo from the NAP.
	 */
	public static void replayLastPostLoginInfo() {
		HotspotPostLoginInfo postLoginInfo = HotspotService.getInstance().mPostLoginInfo;
		HotspotNotificationManager.getInstance().displayPostLoginNotification(postLoginInfo.getMessage(), postLoginInfo.getTitle(),
			postLoginInfo.getURL(), ResourceHelper.getId(appCtx, "post_login_icon"));
	}
}
