package com.sollevel.conn.wlan.events;

import app.wifi.WifiNetwork;
import app.wifi.payload.WifiPayload;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base class of the Wi-Fi link state machine events.
 */
public abstract class WifiLinkEvent extends StateMachineEvent {
	public WifiLinkEvent(String eventName, WifiNetwork net) {
		super(eventName);
		// Every subclass gets its network wrapped in a WifiPayload, so handlers read the network
		// from the payload.
		payload = new WifiPayload(net);
	}
}
