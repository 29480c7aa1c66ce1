package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.DisableNetworkEvent;
import app.wifi.WifiNetwork;

/**
 * Use case to notify that disconnect process has started
 */

public class WifiDisconnectingEvent extends ConnectivityEvent {
/**
 * Marks the start of a disconnect. DisconnectDoneEvent marks its end.
 */
public WifiDisconnectingEvent(ConnectTrigger trigger, WifiNetwork wiFiNetwork) {
			super("WifiDisconnectingEvent");
			super.payload = new DisableNetworkEvent(trigger, wiFiNetwork);
	}
}
