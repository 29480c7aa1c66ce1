/*
 * Warns the user that the connected hotspot looks unusable and acts on the reply. The constructor
 * shows the notification. notificationEngaged decodes the user's choices from a bit mask: it
 * either keeps the network, optionally remembering it in the blackhole DB, or asks for wifi to be
 * disabled and moves to Active. Dismissal, a login the user completed, or a disconnect lead back
 * out. The last two hide the notification first.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;

public class WarningUser extends State {
	
	private static final String TAG = WarningUser.class.getCanonicalName();
	
	/**
	 * Each new instance shows the notification again, so staying in this state is done by
	 * returning this, as loginFailed and userPresent do.
	 */
	public WarningUser(StateContext ctx) {
		super(ctx);
		Hotspot.hotspotLog(TAG, "BHA - Warning User" + " about ssid: " + mCtx.getSsid());
		Blackhole.getInstance().showNotification();
		HotspotService hotspotService = HotspotService.getInstance();
		if (hotspotService != null && hotspotService.isEvalModeEnabled())
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE",
					3, mCtx.getContext());
	}
	
	@Override
	public boolean isWarningUser() {
		return true;
	}
	
	@Override
	public State loginFailed() {
		return this;
	}
	
	@Override
	public State loginSuccess() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled loginSuccess: " + this.getClass().getCanonicalName());
		// User did a captive portal login on her own
		Blackhole.getInstance().hideNotification();
		return new Idle(mCtx);
	}
	
	@Override
	public State notificationEngaged(int nXRemember) {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled notificationEngaged: " + this.getClass().getCanonicalName());
		// Bit 4 asks to disconnect, bit 1 to remember and bit 2 to change SSID. For example, 5
		// means disconnect and remember. 6 takes the change branch without remembering, because
		// that branch is tested first. 0 falls through to dismissal.
		boolean disconnect = ((nXRemember & 4) > 0) ? true : false;
		boolean remember = ((nXRemember & 1) > 0) ? true : false;
		boolean changeSSID = ((nXRemember & 2) > 0) ? true : false;
		State s = this;
		HotspotService hotspotService = HotspotService.getInstance();
		SSID currentSSID = mCtx.getSsid();
		if (changeSSID) {
			// Add currentSSID to ignore-remember DB only if remember is checked
			if (remember) {
				// The DB write, with arguments 3 and 2, happens only when remember is set; either
				// way the next state is Idle.
				mCtx.getBlackholeDB().manipulateBlackholeDB(currentSSID, 3, 2);
				if (hotspotService != null && hotspotService.isEvalModeEnabled())
					EvalModeManager.processBlackhole("BHA_ACTION",
							3, mCtx.getContext());													
			} else {
				if (hotspotService != null && hotspotService.isEvalModeEnabled())
					EvalModeManager.processBlackhole("BHA_ACTION", 
							1, mCtx.getContext());							
			}
			s = new Idle(mCtx);
		} else if (disconnect) {
			// Both disconnect branches move to Active whether or not the disable request
			// succeeded. They differ only in eval action code, 4 or 2, and in the log text.
			if (remember) {
				// Disable wifi, recording the remembered choice
				if (hotspotService != null) {
					if (hotspotService.getHotspotRadioControl().triggerDisableWifi(HotspotRadioControl.TRIGGER_OTHER)) {	
						Hotspot.hotspotLog(TAG, "User picked remembered disconnect: disabled wifi.");
						if (hotspotService != null && hotspotService.isEvalModeEnabled())
							EvalModeManager.processBlackhole("BHA_ACTION",
									4, mCtx.getContext());
					} else {
						Hotspot.hotspotLog(TAG, "User picked remembered disconnect but failed to disable wifi.");
					}
					s = new Active(mCtx);
				}
			} else {
				// Disable wifi without remembering the choice
				if (hotspotService != null) {
					if (hotspotService.getHotspotRadioControl().triggerDisableWifi(HotspotRadioControl.TRIGGER_OTHER)) {
						Hotspot.hotspotLog(TAG, "User picked non-remembered disconnect: disabled wifi.");
						if (hotspotService != null && hotspotService.isEvalModeEnabled())
							EvalModeManager.processBlackhole("BHA_ACTION",
									2, mCtx.getContext());
					} else {
						Hotspot.hotspotLog(TAG, "User picked non-remembered disconnect but failed to disable wifi.");
					}
					s = new Active(mCtx);
				}
			}											
		} else {
			// A mask with neither change nor disconnect set is handled exactly as a dismissal,
			// including its eval report.
			s = notificationDismissed();
		}
		return s;
	}
	
	@Override
	public State notificationDismissed() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled notificationDismissed: " + this.getClass().getCanonicalName());
		HotspotService hotspotService = HotspotService.getInstance();
		if (hotspotService != null && hotspotService.isEvalModeEnabled())
			EvalModeManager.processBlackhole("BHA_ACTION",
					0, mCtx.getContext());
		return new Idle(mCtx);
	}
	
	@Override
	public State userPresent() {
		return this;
	}
	
	@Override
	public State wifiDisconnect() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiDisconnect: " + this.getClass().getCanonicalName());
		// Hiding first removes a warning about a network that is no longer connected.
		Blackhole.getInstance().hideNotification();
		return new Inactive(mCtx);
	}

}
