/*
 * Passes the fixed name "LinkAssociationFailedEvent" and the given network to WifiLinkEvent, which
 * wraps it in a payload.
 */
package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;

public class LinkAssociationFailedEvent extends WifiLinkEvent {
	public LinkAssociationFailedEvent(WifiNetwork net) {
		super("LinkAssociationFailedEvent", net);
	}
}
