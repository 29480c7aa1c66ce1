/*
 * Resting state with no wifi association, reached after a disconnect or after wifi is re-enabled
 * from Active. Only a wifi connection moves it on: it stores the SSID and enters Idle. User
 * presence is absorbed without the base-class warning.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotService;

public class Inactive extends State {
	
	private static final String TAG = Inactive.class.getCanonicalName();

	/**
	 * Construction reports state code 0 in eval mode.
	 */
	public Inactive(StateContext ctx) {
		super(ctx);
		Hotspot.hotspotLog(TAG, "BHA - Inactive State.");
		HotspotService hs = HotspotService.getInstance();
		if (hs != null && hs.isEvalModeEnabled())
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE",
					0, mCtx.getContext());
	}
	
	@Override
	public boolean isInactive() {
		return true;
	}
	
	@Override
	public State userPresent() {
		return this;
	}
	
	@Override
	public State wifiConnect(SSID ssid) {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiConnect: " + this.getClass().getCanonicalName());
		mCtx.setSsid(ssid);
		return new Idle(mCtx);
	}

}
