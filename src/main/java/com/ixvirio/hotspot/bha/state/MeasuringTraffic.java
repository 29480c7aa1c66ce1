/*
 * Samples wifi traffic over a timed window to judge whether the current hotspot is usable while
 * the screen is off. The constructor stores a baseline snapshot and timestamp in the shared
 * context and arms a wake-up alarm. The alarm's broadcast is expected to arrive as
 * trafficTimerFinished. That method takes a second snapshot, converts the byte difference to
 * kbit/s and compares it with a policy threshold. Enough traffic returns to Idle; too little asks
 * for wifi to be disabled and moves to Active.
 */
package com.ixvirio.hotspot.bha.state;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;

public class MeasuringTraffic extends State {
	
	private static final String TAG = MeasuringTraffic.class.getCanonicalName();

	public MeasuringTraffic(StateContext ctx) {
		super(ctx);
		Hotspot.hotspotLog(TAG, "BHA - Measuring Traffic State.");
		Context context = mCtx.getContext();
		// trafficTimerFinished subtracts from this baseline. Entering the state again overwrites
		// it and starts a new window.
		mCtx.setTrafficStats(new TrafficStats());
		mCtx.setTrafficStatsTs(System.currentTimeMillis());
		
		// Calculate the delay
		int delay = (mCtx.getPolicy().getValueInteger("stats-update-interval") * 1000) + 10000; //Add 10 seconds to be safe.
		long alarmTime = System.currentTimeMillis() + delay;
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, alarmTime, getAlarmPendingIntent(context));
		Hotspot.hotspotLog(TAG, "BHA - traffic timer started.  Waiting " + delay +"ms.");

		HotspotService hss = HotspotService.getInstance();
		if (hss != null && hss.isEvalModeEnabled())
		    EvalModeManager.processBlackhole("BHA_STATE_CHANGE",
						     2, mCtx.getContext());
	}
	@Override
	public boolean isMeasuringTraffic() {
		return true;
	}
	@Override
	public State trafficTimerFinished() {
		State s = this;
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled trafficTimerFinished: " + this.getClass().getCanonicalName());
		TrafficStats oldts = mCtx.getTrafficStats();
		long oldTS = mCtx.getTrafficStatsTs();		
		TrafficStats newts = new TrafficStats();
		long newTS = System.currentTimeMillis();
		
		long oldRxBytes = oldts.getWifiRxBytes();
		long oldTxBytes = oldts.getWifiTxBytes();
		long newRxBytes = newts.getWifiRxBytes();
		long newTxBytes = newts.getWifiTxBytes();

		long rxDiff = newRxBytes - oldRxBytes; 
		long txDiff = newTxBytes - oldTxBytes;
		
		HotspotService hotspotService = HotspotService.getInstance();

		// A negative difference means a counter went backwards during the window, so the sample is
		// discarded and treated as sufficient.
		if (rxDiff >= 0 && txDiff >= 0) {
			// throughput in kbit/s over the measuring interval
			double kbitsPerSecond = ((double) txDiff + rxDiff) * 8.0 / 1024.0
					/ ((newTS - oldTS) / 1000.0);
			
			Integer trafficThreshold = mCtx.getPolicy().getValueInteger("qos-low-data-traffic-threshold");

			// At or above the threshold the hotspot is considered usable;
			// below it the association is considered to have low traffic.
			if (kbitsPerSecond >= (trafficThreshold == null ? 100.0 : trafficThreshold.intValue())) {
				Hotspot.hotspotLog(TAG, "Traffic level of " + kbitsPerSecond + " is sufficient: taking no action.");
				// Record decision for eval, then return to Idle state.
			    	if (hotspotService != null && hotspotService.isEvalModeEnabled())
					EvalModeManager.processBlackhole("BHA_ACTION",
							6, mCtx.getContext());
				s = new Idle(mCtx);
			} else if (hotspotService != null) {
				if (hotspotService.getHotspotRadioControl().triggerDisableWifi(HotspotRadioControl.TRIGGER_OTHER)) {
					Hotspot.hotspotLog(TAG, "Traffic level of " + kbitsPerSecond + " not sufficient: disabled wifi.");
					// Record decision for eval
				    if (hotspotService.isEvalModeEnabled())
					    EvalModeManager.processBlackhole("BHA_ACTION",
								7, mCtx.getContext());
				} else {
					Hotspot.hotspotLog(TAG, "Traffic level of " + kbitsPerSecond + " not sufficient but failed to disable wifi.");
				}
				// Active follows whether or not the disable request succeeded.
				s = new Active(mCtx);
			}
		} else {
			Hotspot.hotspotLog(TAG, "Traffic level corrupt (data reset?).  Assume sufficient traffic.");
			// Record decision for eval, then return to Idle state.
		    	if (hotspotService != null && hotspotService.isEvalModeEnabled())
				EvalModeManager.processBlackhole("BHA_ACTION",
						6, mCtx.getContext());
			s = new Idle(mCtx);
		}
		return s;
	}

	@Override
	public State loginSuccess() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled loginSuccess: " + this.getClass().getCanonicalName());
		return new Idle(mCtx);
	}

	@Override
	public State loginFailed() {
		return this;
	}
	
	@Override
	public State wifiDisconnect() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiDisconnect: " + this.getClass().getCanonicalName());
		return new Inactive(mCtx);
	}
	
	@Override
	public State userPresent() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled userPresent: " + this.getClass().getCanonicalName());
		// The alarm stays armed. If it fires later, WarningUser uses the base-class
		// trafficTimerFinished, which keeps the state.
		return new WarningUser(mCtx);
	}

	/**
	 * The broadcast is scoped to this app's package, so only its own components receive it.
	 */
	private PendingIntent getAlarmPendingIntent(Context ctx) {
		Intent i = new Intent("com.ixvirio.hotspot.bha.TRAFFIC_TIMER");
		i.setPackage(ctx.getPackageName());
		return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
