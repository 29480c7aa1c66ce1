/*
 * Builds a WifiLinkEvent named "LinkAuthenticatingEvent" that carries the given network as its
 * payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkAuthenticatingEvent extends WifiLinkEvent {
	public LinkAuthenticatingEvent(WifiNetwork net) {
		super("LinkAuthenticatingEvent", net);
	}
}
