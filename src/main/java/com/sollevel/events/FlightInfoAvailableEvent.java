/*
 * Event that hands one AuthInfo to listeners; the constructor stores it and getFlightInfo returns
 * it unchanged.
 */
package com.sollevel.events;

import com.sollevel.conn.util.inflight.AuthInfo;

public class FlightInfoAvailableEvent extends OMEvent {
	private AuthInfo flightInfo;
	
	public FlightInfoAvailableEvent(AuthInfo flightInfo) {
		this.flightInfo = flightInfo;
	}
	
	public AuthInfo getFlightInfo() {
		return flightInfo;
	}
}
