/*
 * Wraps the network in a WifiPayload so the receiving state can tell which network got only a
 * link-local address.
 */
package com.sollevel.conn.events;

import app.wifi.WifiNetwork;
import app.wifi.payload.WifiPayload;

/**
 * The link is up but only a link-local address was assigned to the network.
 */
public class LinkLocalEvent extends ConnectivityEvent {

	public LinkLocalEvent(WifiNetwork wifiNetwork) {
		super("LinkLocalEvent");
		super.payload = new WifiPayload(wifiNetwork);
	}
}
