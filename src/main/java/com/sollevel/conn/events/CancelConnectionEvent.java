/*
 * Event named CancelConnectionEvent that carries a DisableNetworkEvent payload built from the
 * given trigger and network.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.DisableNetworkEvent;
import app.wifi.WifiNetwork;

/**
 * Used to cancel the current connection attempt.
 */

public class CancelConnectionEvent extends ConnectivityEvent {

	public CancelConnectionEvent(ConnectTrigger trigger, WifiNetwork wifiNetwork) {
		super("CancelConnectionEvent");
		super.payload = new DisableNetworkEvent(trigger, wifiNetwork);
	}

	/**
	 * Updates the disable flag on that payload; this relies on the payload still being a
	 * DisableNetworkEvent, or the cast throws.
	 */
	public void setDisableNetwork(boolean disableNetwork) {
		((DisableNetworkEvent) super.payload).setDisableNetwork(disableNetwork);
	}

}
