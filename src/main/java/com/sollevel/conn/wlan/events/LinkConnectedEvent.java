/*
 * Builds a WifiLinkEvent named "LinkConnectedEvent" that carries the given network as its payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkConnectedEvent extends WifiLinkEvent {
	public LinkConnectedEvent(WifiNetwork net) {
		super("LinkConnectedEvent", net);
	}
}
