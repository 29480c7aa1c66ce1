/*
 * Builds a WifiLinkEvent named "WifiKeyInvalidEvent" that carries the given network as its
 * payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class WifiKeyInvalidEvent extends WifiLinkEvent {
	public WifiKeyInvalidEvent(WifiNetwork net) {
		super("WifiKeyInvalidEvent", net);
	}
}
