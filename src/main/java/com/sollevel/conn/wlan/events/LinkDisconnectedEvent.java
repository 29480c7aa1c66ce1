/*
 * Builds a WifiLinkEvent named "LinkDisconnectedEvent" that carries the given network as its
 * payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkDisconnectedEvent extends WifiLinkEvent {
	public LinkDisconnectedEvent(WifiNetwork net) {
		super("LinkDisconnectedEvent", net);
	}
}
