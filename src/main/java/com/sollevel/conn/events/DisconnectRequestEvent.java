package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.DisableNetworkEvent;
import app.wifi.WifiNetwork;

/**
 * This event is used to signal that a disconnection from the current wifi network is ready to be performed.
 */

public class DisconnectRequestEvent extends ConnectivityEvent {
	
	/**
	 * The payload must stay a DisableNetworkEvent, because setDisableNetwork casts to it.
	 */
	public DisconnectRequestEvent(ConnectTrigger trigger, WifiNetwork wiFiNetwork) {
			super("DisconnectRequestEvent");
			super.payload = new DisableNetworkEvent(trigger, wiFiNetwork);
	}

	public void setDisableNetwork(boolean disableNetwork) {
		((DisableNetworkEvent) super.payload).setDisableNetwork(disableNetwork);
	}
}
