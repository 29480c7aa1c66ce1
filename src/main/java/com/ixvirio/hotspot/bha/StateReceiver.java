package com.ixvirio.hotspot.bha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

public class StateReceiver extends BroadcastReceiver {
	// Useful debug
	private static final String TAG = StateReceiver.class.getCanonicalName();
	
	private StateContext mCtx;

	public StateReceiver(StateContext ctx) {
		mCtx = ctx;
	}
	
	/*! Process all intents we receive */
	private void processIntent(Context context, Intent intent) {
		final String INTENT_ACTION_LOGIN_SUCCESSFUL = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
		final String INTENT_ACTION_LOGIN_NONE_REQUIRED = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
		final String INTENT_ACTION_LOGIN_FAILED = "com.ixvirio.hotspot.LOGIN_FAILED";
		final String INTENT_ACTION_LOGIN_NO_ACCOUNT = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
		final String INTENT_ACTION_NOTIFICATION_RESULT = "com.ixvirio.hotspot.bha.NOTIFICATION_RESULT";

		// Get Wi-Fi networking intents, then get BHA intents
		String action = intent.getAction();
		Hotspot.hotspotLog(TAG, "BHA StateReceiver received intent: " + action);
	
		// A state must be set on the context before intents arrive; with none set, the calls below
		// throw and onReceive logs the exception.
		State state = mCtx.getBlackholeState();
		State newState = null;
		if (action.equals(Intent.ACTION_SCREEN_ON)	||
			action.equals(Intent.ACTION_USER_PRESENT)) {
			newState = state.userPresent();
		}
		else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo =
					(NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Only CONNECTED and DISCONNECTED drive transitions; every other detailed state leaves
			// the state unchanged.
			NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
			//A connected event may come without an SSID or BSSID; such an event
			// does not carry enough state to use, so it is ignored.
			if (detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
				 // SSID and BSSID are read from WifiManager, not from the broadcast, so they
				 // reflect the connection at handling time.
				 WifiInfo wifiInfo = mCtx.getWifiManager().getConnectionInfo();
				 String wifiSSID = wifiInfo.getSSID();
				 String wifiBSSID = wifiInfo.getBSSID();
				 if (wifiSSID != null  &&  wifiBSSID != null) {
					 newState = state.wifiConnect(new SSID(wifiInfo));
				 }
				 else {
					 Hotspot.hotspotLog(TAG, "BHA got connected event, but bssid or ssid was null, ignoring it.");
				 }
			}
			else if (detailedState.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
				newState = state.wifiDisconnect();
			}
		}
		else {
			//Ignore any intent that is not addressed to our package.
			String intentPackageName = intent.getPackage();
			// The app's own actions, the traffic timer included, are acted on only when the intent
			// names this package explicitly; intents with no package are dropped.
			if (intentPackageName != null &&
				intentPackageName.equals(context.getPackageName())) {
				if (action.equals(INTENT_ACTION_LOGIN_SUCCESSFUL) ||
					action.equals(INTENT_ACTION_LOGIN_NONE_REQUIRED)) {
					newState = state.loginSuccess();
				}
				else if (action.equals(INTENT_ACTION_LOGIN_FAILED) ||
					action.equals(INTENT_ACTION_LOGIN_NO_ACCOUNT)) {
					newState = state.loginFailed();
				}
				else if (action.equals(INTENT_ACTION_NOTIFICATION_RESULT)) {
					// A missing resultFlags extra is passed on as 0.
					int resultFlags = intent.getIntExtra("resultFlags", 0);
					newState = state.notificationEngaged(resultFlags);
				}
				else if(action.equals("com.ixvirio.hotspot.bha.TRAFFIC_TIMER")
						) {
					newState = state.trafficTimerFinished();
				}
			}
			else {
				Hotspot.hotspotLog(TAG, String.format("bha.StateReceiver.processIntent(): foreign intent (%s), returning",intent.getAction()));
				return;
			}			
		}
		
		// A transition that returns null keeps the current state.
		if (newState != null) {
			mCtx.setBlackholeState(newState);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception is logged and swallowed so one bad intent cannot crash the receiver or
		// stop later transitions.
		try {
			processIntent(context, intent);
		}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception trying to process intent in bha.StateReceiver.onReceive()");
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}

	public StateReceiver register() {
		Context ctx = mCtx.getContext();
		//Do the general receiver for some stuff
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		iFilter.addAction(Intent.ACTION_USER_PRESENT);
		iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		iFilter.addAction("com.ixvirio.hotspot.bha.TRAFFIC_TIMER");
		// System broadcasts and the traffic timer are received through the context; the timer is
		// therefore subject to the package check in processIntent. Where the platform allows, the
		// receiver is not exported, so only the system and this app can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx.registerReceiver(this, iFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			ctx.registerReceiver(this, iFilter);
		}
		
		//Do the login receiver for some other stuff
		IntentFilter loginFilter = new IntentFilter();
		loginFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
		loginFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
		loginFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
		loginFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
		loginFilter.addAction("com.ixvirio.hotspot.bha.NOTIFICATION_RESULT");
		// The login and notification actions are received only through the n instance, not through
		// the context.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(this, loginFilter);
		
		return this;
	}
	
	/**
	 * Both registrations must exist; unregistering without a prior register throws from the
	 * context call.
	 */
	public void unregister() {
		Context ctx = mCtx.getContext();
		ctx.unregisterReceiver(this);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
	}
}
