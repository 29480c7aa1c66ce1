/*
 * Builds a WifiLinkEvent named "LinkInitiatedEvent" that carries the given network as its payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkInitiatedEvent extends WifiLinkEvent {
	public LinkInitiatedEvent(WifiNetwork net) {
		super("LinkInitiatedEvent", net);
	}
}
