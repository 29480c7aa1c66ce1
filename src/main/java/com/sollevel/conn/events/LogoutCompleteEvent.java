/*
 * Event named LogoutCompleteEvent that carries only the trigger and the network, wrapped in a
 * BaseNetworkEvent payload.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.BaseNetworkEvent;
import app.wifi.WifiNetwork;

/**
 * Use to enact the logout is complete
 */

public class LogoutCompleteEvent extends ConnectivityEvent {
	
	public LogoutCompleteEvent(ConnectTrigger trigger, WifiNetwork wiFiNetwork) {
			super("LogoutCompleteEvent");
			super.payload = new BaseNetworkEvent(trigger, wiFiNetwork);
	}

}
