/*
 * Event named NetworkAccessSuspendedEvent whose PortalUrlEvent payload holds the probe list, the
 * trigger and the network, with its final flag always passed as true.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.PortalUrlEvent;
import app.wifi.WifiNetwork;
import app.util.WebProbeInfo;

import java.util.List;

/**
 * Use case for network access suspended
 */

public class NetworkAccessSuspendedEvent extends ConnectivityEvent {

	public NetworkAccessSuspendedEvent(List<WebProbeInfo> config, ConnectTrigger trigger, WifiNetwork wifiNetwork) {
		super("NetworkAccessSuspendedEvent");
		super.payload = new PortalUrlEvent(config, trigger, wifiNetwork, true);
	}
}
