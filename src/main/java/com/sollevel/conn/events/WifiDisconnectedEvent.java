/*
 * Event named WifiDisconnectedEvent with a DisableNetworkEvent payload; it takes the network first
 * but passes the trigger first to the payload.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.DisableNetworkEvent;
import app.wifi.WifiNetwork;

public class WifiDisconnectedEvent extends ConnectivityEvent {
	
	public WifiDisconnectedEvent(WifiNetwork wiFiNetwork, ConnectTrigger trigger) {
			super("WifiDisconnectedEvent");
			super.payload = new DisableNetworkEvent(trigger, wiFiNetwork);
	}

}
