/*
 * Receives battery-change and power-save-mode broadcasts and republishes them as
 * OMBatteryStatusEvent through the base receiver's broadcastEvent. Battery changes are handled in
 * one of two ways: once, after which the receiver unregisters itself, or at most once every 30
 * minutes as tracked by loggingTimeStamp. Power-save changes are forwarded on every broadcast.
 */
package com.sollevel.osplugin.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import app.util.Logger;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.osplugin.OsEventReceiver;

public class BatteryReceiver extends OsEventReceiver {
	
	private static final String TAG = "OM.OSBatteryReceiver";
	/**
	 * elapsedRealtime of the last handled battery change; 0 means none has been handled yet, so
	 * the first one always passes.
	 */
	private long loggingTimeStamp = 0;	
	private boolean oneShot = false; // flag to make BatteryReceiver single use only

	/**
	 * Create a BatteryReceiver that works in 1 of 2 ways depending on flag:
	 * 
	 * True:  BatteryReceiver unregisters itself after handling the first
	 *        battery change.
	 * False: BatteryReceiver handles battery changes at most once every
	 *        30 minutes.
	 */
	public BatteryReceiver(boolean onTime) {
		oneShot = onTime;
	}

	private void broadcastPowerSave(boolean powerSaveModeEnabled) {
		broadcastEvent(new OMBatteryStatusEvent(powerSaveModeEnabled));
	}

	private void broadcastBatteryStatus(boolean charging, float batPercent,
			int health, int type, int voltageLevel, int temp) {
		broadcastEvent(new OMBatteryStatusEvent(charging, batPercent, health, type, temp, voltageLevel));
	}

	private void handleBatteryIntent(Intent intent) {
		int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging, so a plugged-in device at 100% still reports true.
		boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
		                     batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Converts the raw level to a percentage; for example level 45 on scale 50 gives 90.0.
		float batteryPct = level / (float)scale * 100;
		
		Logger.verbose(TAG, "battery percent: " + batteryPct + 
				" isCharging: " + isCharging + " status: " + batteryStatus);
		
		// get voltage, temperature and plugged
		int voltLevel = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		int tempLevel = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		Logger.verbose(TAG, "voltage Level: " + voltLevel + " temperature: " + tempLevel);
		
		broadcastBatteryStatus(isCharging, batteryPct, batteryStatus, plugged, voltLevel, tempLevel);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if(intent != null) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes,
				// so the 30 * 60 * 1000 = 1,800,000 ms gap is measured on a steady clock.
				long now = SystemClock.elapsedRealtime();
				// Optimisations: log every 30 mins instead of every bat change event
				if(oneShot ||
						loggingTimeStamp == 0 || 
						(now-loggingTimeStamp) >= 30*60*1000) { 
					// In one-shot mode the receiver unregisters before handling the change, so no
					// further broadcast reaches it. A failed unregister is only logged, and the
					// event is still handled.
					if(oneShot)
						try {
							context.getApplicationContext().unregisterReceiver(this);
						} catch(Exception e) {
							Logger.error(TAG, e.getMessage());
						}
					handleBatteryIntent(intent);
					loggingTimeStamp = SystemClock.elapsedRealtime();
				}
			} else if(action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
				// The current mode is read from PowerManager; isPowerSaveMode needs API 21, which
				// the TargetApi annotation declares.
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				boolean psm = pm.isPowerSaveMode();
				broadcastPowerSave(psm);
			}

		}
	}
}
