package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.connect.model.WifiFailureReason;
import app.network.result.FailureResult;
import app.wifi.WifiNetwork;

/**
 * Use to enact that connection to the network has failed - details of the failure are inside the event object.
 */

public class ConnectionFailedEvent extends ConnectivityEvent {
	
	/**
	 * Uses the FailureResult constructor without the force-restore and force-reconnect flags.
	 */
	public ConnectionFailedEvent(WifiFailureReason failureReason, ConnectTrigger trigger, WifiNetwork wiFiNetwork) {
			super("ConnectionFailedEvent");
			super.payload = new FailureResult(failureReason, trigger,  wiFiNetwork);
	}
	
	/**
	 * The two flags are passed to FailureResult as they are. Both share the name
	 * "ConnectionFailedEvent".
	 */
	public ConnectionFailedEvent(WifiFailureReason failureReason, ConnectTrigger trigger, WifiNetwork wifiNetwork, boolean isForceRestore, boolean isForceReconnect) {
			super("ConnectionFailedEvent");
			super.payload = new FailureResult(failureReason, trigger, wifiNetwork, isForceRestore, isForceReconnect);
	}
}
