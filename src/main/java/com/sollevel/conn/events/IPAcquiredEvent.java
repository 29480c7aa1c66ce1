package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.DhcpResult;
import app.wifi.DhcpInfoSnapshot;
import app.wifi.WifiNetwork;

/**
 * This event is enacted when we've acquired an IP address
 */

public class IPAcquiredEvent extends ConnectivityEvent {
/**
 * Wraps the IP address and the DHCP snapshot, as given, in a DhcpResult payload.
 */
public IPAcquiredEvent(ConnectTrigger trigger, WifiNetwork wiFiNetwork, String ipAddress, DhcpInfoSnapshot dhcpInfoSnapshot) {
			super("IPAcquiredEvent");
			super.payload = new DhcpResult(trigger, wiFiNetwork, ipAddress, dhcpInfoSnapshot);
	}
}
