/*
 * Builds a WifiLinkEvent named "WifiKeyRequiredEvent" that carries the given network as its
 * payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class WifiKeyRequiredEvent extends WifiLinkEvent {
	public WifiKeyRequiredEvent(WifiNetwork net) {
		super("WifiKeyRequiredEvent", net);
	}
}
