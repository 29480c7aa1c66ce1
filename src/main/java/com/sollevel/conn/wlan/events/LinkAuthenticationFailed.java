/*
 * Builds a WifiLinkEvent named "LinkAuthenticationFailed" that carries the given network as its
 * payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkAuthenticationFailed extends WifiLinkEvent {
	public LinkAuthenticationFailed(WifiNetwork net) {
		super("LinkAuthenticationFailed", net);
	}
}
