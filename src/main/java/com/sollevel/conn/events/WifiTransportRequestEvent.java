/*
 * Event named WifiTransportRequestEvent that wraps the trigger and the network in a
 * DefaultNetworkEvent payload.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.DefaultNetworkEvent;
import app.wifi.WifiNetwork;

/**
 * Requests the wifi transport.
 */

public class WifiTransportRequestEvent extends ConnectivityEvent {

	public WifiTransportRequestEvent(ConnectTrigger trigger, WifiNetwork wiFiNetwork) {
			super("WifiTransportRequestEvent");
			super.payload = new DefaultNetworkEvent(trigger, wiFiNetwork);
	}
}
