/*
 * Abstract base of the blackhole-avoidance state machine. Each event method returns the state that
 * should be current afterwards, and subclasses override only the events they react to. Defaults
 * log and return this, so an unexpected event leaves the machine where it was. Each of the five
 * is-queries returns false here and is switched on by exactly one subclass.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

/**
 * BHA state base class.
 */
public abstract class State {
	private static final String TAG = State.class.getCanonicalName();
	
	/**
	 * Every transition passes this same context to the next constructor, so the SSID, the traffic
	 * baseline and the DB outlive individual states.
	 */
	protected StateContext mCtx;
	
	protected State(StateContext ctx) {
		mCtx = ctx;
	}
	
	public boolean isActive() {
		return false;
	}
	
	public boolean isIdle() {
		return false;
	}
	
	public boolean isInactive() {
		return false;
	}
	
	public boolean isMeasuringTraffic() {
		return false;
	}
	
	public boolean isWarningUser() {
		return false;
	}
	
	public State loginFailed() {
		Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled loginFailed: " + this.getClass().getCanonicalName());
		return this;
	}
	
	public State loginSuccess() {
		Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled loginSuccess: " + this.getClass().getCanonicalName());
		return this;
	}
	
	public State notificationDismissed() {
		Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled notificationDismissed: " + this.getClass().getCanonicalName());
		return this;
	}
	
	public State notificationEngaged(int nXRemember) {
		Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled notificationEngaged: " + this.getClass().getCanonicalName());
		return this;
	}
	
	/**
	 * Logs at debug rather than warn, since the traffic alarm can still arrive after
	 * MeasuringTraffic has been left.
	 */
	public State trafficTimerFinished() {
		Hotspot.hotspotLog(TAG, Log.DEBUG, "Default handling of trafficTimerFinished: " + this.getClass().getCanonicalName());
		return this;
	}
	
	public State userPresent() {
		Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled userPresent: " + this.getClass().getCanonicalName());
		return this;
	}
	
	public State wifiConnect(SSID ssid) {
		Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled wifiConnect: " + this.getClass().getCanonicalName());
		// Even when unhandled, a connect updates the context, so it keeps the latest SSID.
		mCtx.setSsid(ssid);
		return this;
	}
	
	public State wifiDisconnect() {
		Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled wifiDisconnect: " + this.getClass().getCanonicalName());
		return this;
	}
	
}
