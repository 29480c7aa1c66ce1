/*
 * State the machine enters after it has asked the radio control to disable wifi. It waits for the
 * user or for a new wifi connection. When the user is present, it asks for wifi to be re-enabled
 * and moves to Inactive. A wifi connection stores the SSID in the shared context and moves to
 * Idle.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;

public class Active extends State {
	
	private static final String TAG = Active.class.getCanonicalName();

	/**
	 * Building an instance is the transition itself. It logs, and in eval mode it reports
	 * state-change code 4, so create one only on a real move into this state.
	 */
	public Active(StateContext ctx) {
		super(ctx);
		Hotspot.hotspotLog(TAG, "BHA - Active State.");
		HotspotService hs = HotspotService.getInstance();
		if (hs != null && hs.isEvalModeEnabled())
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE",
					4, mCtx.getContext());
	}

	@Override
	public boolean isActive() {
		return true;
	}
	
	@Override
	public State userPresent() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled userPresent: " + this.getClass().getCanonicalName());
		// Ask the radio control to turn wifi back on now that the user is present
		if (HotspotService.getInstance().getHotspotRadioControl().triggerEnableWifi(HotspotRadioControl.TRIGGER_BLACKHOLE_AVOIDANCE, false)) {
			Hotspot.hotspotLog(TAG, "X-Radio Blackhole Avoidance: WiFi enabled, triggerEnableWifi success.");
		} else {
			Hotspot.hotspotLog(TAG, "X-Radio Blackhole Avoidance: WiFi not enabled, triggerEnableWifi failed.");
		}
		// Inactive follows whether or not the enable request succeeded; the result is only logged.
		return new Inactive(mCtx);
	}

	@Override
	public State wifiConnect(SSID ssid) {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiConnect: " + this.getClass().getCanonicalName());
		mCtx.setSsid(ssid);
		return new Idle(mCtx);
	}

}
