/*
 * Builds a WifiLinkEvent named "LinkDisconnectingEvent" that carries the given network as its
 * payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkDisconnectingEvent extends WifiLinkEvent {
	public LinkDisconnectingEvent(WifiNetwork net) {
		super("LinkDisconnectingEvent", net);
	}
}
