/*
 * Builds a WifiLinkEvent named "LinkConnectingEvent" that carries the given network as its
 * payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkConnectingEvent extends WifiLinkEvent {
	public LinkConnectingEvent(WifiNetwork net) {
		super("LinkConnectingEvent", net);
	}
}
