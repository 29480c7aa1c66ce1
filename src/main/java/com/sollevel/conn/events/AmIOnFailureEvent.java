/*
 * Event named AmIOnFailureEvent whose payload is a TimeoutResult built from the timeout flag, the
 * trigger and the network.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.TimeoutResult;
import app.wifi.WifiNetwork;

/**
 * Event emitted when the AmIOn test fails.
 */
public class AmIOnFailureEvent extends ConnectivityEvent {

	public AmIOnFailureEvent(boolean isTimeout, ConnectTrigger trigger, WifiNetwork wiFiNetwork) {
		super("AmIOnFailureEvent");
		super.payload = new TimeoutResult(isTimeout, trigger, wiFiNetwork);
	}

	/**
	 * Changes the timeout flag on the existing payload; the cast throws ClassCastException if the
	 * payload is no longer a TimeoutResult.
	 */
	public void setIsTimedOut(boolean isTimedOut) {
		((TimeoutResult) super.payload).setIsTimeout(isTimedOut);
	}
}
