package com.ixvirio.hotspot.bha;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.bha.state.Inactive;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotNotificationManager;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * A singleton instance providing centralized Blackhole Avoidance services.
 * Event processing is enabled or disabled according to the
 * "blackhole-avoidance" policy value.
 */
public class Blackhole {

	/*
	 * States in BH Avoidance state machine
	 */
	public static final int STATE_INACTIVE = 0;
	/**
	 * State codes run 0 to 4, starting with STATE_INACTIVE at 0; keep values unique.
	 */
	public static final int STATE_IDLE = 1;
	public static final int STATE_MEASURINGTRAFFIC = 2;
	public static final int STATE_WARNINGUSER = 3;
	public static final int STATE_ACTIVE = 4;

	/**
	 * User and traffic outcomes fed to the state machine, distinct from the bit flags below.
	 */
	public static final int ACTION_DISMISSED = 0;
	public static final int ACTION_IGNORE = 1;
	public static final int ACTION_DISCONNECT = 2;
	public static final int ACTION_IGNORE_REMEMBER = 3;
	public static final int ACTION_DISCONNECT_REMEMBER = 4;
	public static final int ACTION_BHA_IGNORE = 5;
	public static final int ACTION_BHA_TRAFFIC_SUFFICIENT = 6;
	public static final int ACTION_BHA_TRAFFIC_INSUFFICIENT = 7;
	
	/*
	 * Notifications for Blackhole Activity bitmap result
	 */
	public static final String NOTIFICATION_RESULT = "com.ixvirio.hotspot.bha.NOTIFICATION_RESULT";
	public static final String NOTIFICATION_EXTRA = "resultFlags";
	/*
	 * Notification results bitmapped flags
	 */
	public static final int NOTIFICATION_RESULT_NONE = 0;
	/**
	 * Single bits so the activity can combine results in one int, e.g. REMEMBER|IGNORE gives
	 * 0x0003.
	 */
	public static final int NOTIFICATION_RESULT_REMEMBER = 0x0001;
	public static final int NOTIFICATION_RESULT_IGNORE = 0x0002;
	public static final int NOTIFICATION_RESULT_DISCONNECT = 0x0004;

	public static final String TRAFFIC_TIMER = "com.ixvirio.hotspot.bha.TRAFFIC_TIMER";

	public static final String DO_BLACKHOLE_NOTIFY = "com.ixvirio.hotspot.bha.DO_BLACKHOLE_NOTIFY";
	public static final String SERVICE_BLACK_HOLE_NOTIFY_STATE = "com.ixvirio.hotspot.bha.service.DoBlackholeNotify";

	/**
	 * TAG
	 */
	private static final String TAG = Blackhole.class.getCanonicalName();

	/**
	 * Singleton instance.
	 */
	private static Blackhole instance = new Blackhole();

	/** State context instance variable */
	private StateContext mCtx = null;
	/** State receiver instance variable */
	private StateReceiver mReceiver = null;

	/**
	 * Instantiates a new Blackhole instance.
	 */
	private Blackhole() {

	}

	/**
	 * Get a hook to the singleton
	 *
	 * @return Blackhole instance
	 */
	public static Blackhole getInstance() {
		// Created eagerly at class load; init must run before any method that reads mCtx.
		return instance;
	}

	/**
	 * Removes entries from the database
	 */
	public void clearSigninEntries() {
		BlackholeDB db = new BlackholeDB(mCtx.getContext());
		// Null with 0 and 6 is the call used to remove stored sign-in entries; it needs init
		// first, because mCtx is read.
		db.manipulateBlackholeDB(null, 0, 6);
	}

	/**
	 * Blackhole Avoidance Cleanup.
	 */
	public void destroy() {
		Hotspot.hotspotLog(TAG, "destroy() - Blackhole Avoidance cleanup.");

		// Unregisters and clears state before mCtx is dropped, since disabling still needs mCtx.
		disableEventProcessing();
		mCtx = null;
	}

	/**
	 * Disables processing of Blackhole events.
	 */
	public void disableEventProcessing() {
		// A null receiver marks processing as disabled, which makes repeated calls harmless.
		if (mReceiver != null) {

			// Clear any pending state
			BlackholeActivity.clearBlackholeDialog();
			hideNotification();

			mReceiver.unregister();
			mReceiver = null;
			// A null state is what isBlackholeAvoidanceRunning reads as not running.
			mCtx.setBlackholeState(null);
		}

	}

	/**
	 * Enables processing of Blackhole events.
	 */
	public void enableEventProcessing() {
		// The state is set before the receiver registers, so no event arrives while the state is
		// still null.
		if (mReceiver == null) {
			mCtx.setBlackholeState(new Inactive(mCtx));

			mReceiver = new StateReceiver(mCtx);
			mReceiver.register();
		}

	}

	/**
	 * Return a reference to our internal processing context.
	 *
	 * @return the context
	 */
	public final StateContext getContext() {
		return mCtx;
	}

	/**
	 * Hides any currently displayed blackhole notification.
	 */
	public void hideNotification() {
		HotspotNotificationManager.getInstance().hideNotification(HotspotNotificationManager.BLACKHOLE_NOTIFICATION_ID);

	}

	/**
	 * Blackhole Avoidance Initialization. Anything that this method does
	 * successfully must be undone by the destroy() method above.
	 *
	 * @param ctx
	 * @param sp
	 */
	public void init(Context ctx, HotspotPolicy sp) {
		Hotspot.hotspotLog(TAG, "init() - Blackhole Avoidance initialized.");

		mCtx = new StateContext(ctx, sp);
		updatePolicy();
	}

	/**
	 * Gets whether Blackhole Avoidance is globally enabled by user preference
	 *
	 * @return true if enabled, false otherwise
	 */
	public boolean isBlackholeAvoidanceEnabled() {

		// An unset policy value counts as enabled.
		return getContext().getPolicy().getValueBoolean("blackhole-avoidance", true);
	}

	/**
	 * Checks if Blackhole Avoidance is running, in other words if the
	 * StateContext exists and is in some state.
	 *
	 * @return true, if is blackhole avoidance running
	 */
	public boolean isBlackholeAvoidanceRunning() {

		return mCtx != null && mCtx.getBlackholeState() != null;
	}

	/**
	 * Sets Blackhole Avoidance based on user preference
	 *
	 * @param state
	 *            - the state that will determine whether or not we enable BHA
	 */
	public void setBlackholeAvoidanceEnabled(boolean state) {
		// Only stores the value; updatePolicy must be called for event processing to follow it.
		getContext().getPolicy().setValueBoolean("blackhole-avoidance", state);
		if (state)
			Hotspot.hotspotLog(TAG,
					"Enabled blackhole avoidance based on user configuration");
		else
			Hotspot.hotspotLog(TAG,
					"Disabled blackhole avoidance based on user configuration");
	}

	/**
	 * Puts up a notification informing the user that we're not quite sure the
	 * network they are connected to is working. Tapping it broadcasts
	 * DO_BLACKHOLE_NOTIFY with the current SSID.
	 */
	public void showNotification() {

		// Retrieve the displayed SSID
		SSID s = mCtx.getSsid();

		// Retrieve the notification manager
		NotificationManager nm =
				(NotificationManager)mCtx.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// Create an intent that updates the service
		Intent i = new Intent(DO_BLACKHOLE_NOTIFY);
		// Kept within this app's package; FLAG_UPDATE_CURRENT puts the latest SSID on an existing
		// pending intent with the same request code.
		i.setPackage(mCtx.getContext().getPackageName());

		i.putExtra("ssid", s.getString());
		PendingIntent pi = PendingIntent.getBroadcast(mCtx.getContext(), 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Retrieve needed strings, and create the notification.

		String t = ResourceHelper.getString(mCtx.getContext(), "blackhole_message_body");
		String n = ResourceHelper.getString(mCtx.getContext(), "blackhole_message_header");
		int r = ResourceHelper.getId(mCtx.getContext(), "status_alert");

		HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
		// Uses ID 107, the same ID hideNotification removes.
		hnm.sendDisplayIntent(HotspotNotificationManager.BLACKHOLE_NOTIFICATION_ID, n, r, t, null, 0L, pi, null, true, true);

	}

	/**
	 * Brings our runtime settings into alignment with the current policy.
	 */
	public void updatePolicy() {
		// Called from init, so the policy decides at startup whether events are processed.
		if (isBlackholeAvoidanceEnabled())
			enableEventProcessing();
		else
			disableEventProcessing();
	}

}
