/*
 * Builds a WifiLinkEvent named "LinkDisconnectDoneEvent" that carries the given network as its
 * payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkDisconnectDoneEvent extends WifiLinkEvent {
	public LinkDisconnectDoneEvent(WifiNetwork net) {
		super("LinkDisconnectDoneEvent", net);
	}
}
