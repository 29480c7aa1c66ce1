/*
 * Builds a WifiLinkEvent named "ObtainIPAddrEvent" that carries the given network as its payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class ObtainIPAddrEvent extends WifiLinkEvent {
	public ObtainIPAddrEvent(WifiNetwork net) {
		super("ObtainIPAddrEvent", net);
	}
}
