/*
 * Idle state for a connected SSID, waiting for the outcome of a login. A failed login records the
 * failure in the blackhole DB. Unless the DB reports the SSID as remembered, the machine moves to
 * WarningUser when the screen is on, or to MeasuringTraffic when it is off. A disconnect returns
 * to Inactive. A repeated connect, a login success or user presence keeps this same instance.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotUtil;

public class Idle extends State {
	
	private static final String TAG = Idle.class.getCanonicalName();
	
	/**
	 * Each construction reports state code 1 in eval mode. That is why handlers that stay in Idle
	 * return this instead of a new Idle.
	 */
	public Idle(StateContext ctx) {
		super(ctx);
		Hotspot.hotspotLog(TAG, "BHA - Idle State.");
		HotspotService hs = HotspotService.getInstance();
		if (hs != null && hs.isEvalModeEnabled())
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE",
					1, mCtx.getContext());
	}
	
	@Override
	public State wifiDisconnect() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiDisconnect: " + this.getClass().getCanonicalName());
		return new Inactive(mCtx);
	}

	@Override
	public boolean isIdle() {
		return true;
	}

	@Override
	public State loginSuccess() {
		return this;
	}

	@Override
	public State loginFailed() {
		State s = this;
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled loginFailed: " + this.getClass().getCanonicalName());
		// Record the failure in the blackhole DB; a non-zero result means the
		// SSID is ignore-remembered and no action is taken.
		SSID currentSSID = mCtx.getSsid();
		// s starts as this, so a non-zero DB result leaves the machine in this same Idle instance,
		// with only an eval report and a log line.
		if (mCtx.getBlackholeDB().manipulateBlackholeDB(currentSSID, 0, 4) == 0) {
			// Warn the user directly if the screen is on, otherwise measure traffic first.
			if (HotspotUtil.isScreenOn(mCtx.getContext())) {
				s = new WarningUser(mCtx);
				Hotspot.hotspotLog(TAG, "BHA - screen is on, will warn user.");
			} else {
				s = new MeasuringTraffic(mCtx);
				Hotspot.hotspotLog(TAG, "BHA - screen is off, will measure traffic.");
			}
		} else {
			HotspotService hs = HotspotService.getInstance();
			if (hs != null && hs.isEvalModeEnabled())
				EvalModeManager.processBlackhole("BHA_ACTION",
						5, mCtx.getContext());
			Hotspot.hotspotLog(TAG, "BHA - Idle State: " + currentSSID.toString() + " is ignore-remembered."); 
		}
		return s;
	}

	@Override
	public State userPresent() {
		return this;
	}

	@Override
	public State wifiConnect(SSID ssid) {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiConnect: " + this.getClass().getCanonicalName());
		// Refreshing the SSID here means a later loginFailed records its failure against the
		// newest network.
		mCtx.setSsid(ssid);
		return this;
	}


}
