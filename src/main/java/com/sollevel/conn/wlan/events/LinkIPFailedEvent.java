/*
 * Builds a WifiLinkEvent named "LinkIPFailedEvent" that carries the given network as its payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkIPFailedEvent extends WifiLinkEvent {
	public LinkIPFailedEvent(WifiNetwork net) {
		super("LinkIPFailedEvent", net);
	}
}
