/*
 * Event named DisconnectDoneEvent with a DisableNetworkEvent payload; it accepts any
 * NetworkConnection, even though the parameter is called wifiNetwork.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.NetworkConnection;
import app.network.result.DisableNetworkEvent;

/**
 * Use callback that disconnection has been enacted
 */

public class DisconnectDoneEvent extends ConnectivityEvent {
	
	public DisconnectDoneEvent(ConnectTrigger trigger, NetworkConnection wifiNetwork) {
			super("DisconnectDoneEvent");
			super.payload = new DisableNetworkEvent(trigger, wifiNetwork);
	}

}
