package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.PlainNetworkEvent;
import app.wifi.WifiNetwork;

/**
 * Signals waiting for the app to come to the foreground.
 */

public class WaitForAppForegroundEvent extends ConnectivityEvent {
	
	/**
	 * Note the argument order: network first, then trigger.
	 */
	public WaitForAppForegroundEvent(WifiNetwork wifiNetwork, ConnectTrigger trigger) {
			super("WaitForAppForegroundEvent");
			super.payload = new PlainNetworkEvent(wifiNetwork, trigger);
	}

}
