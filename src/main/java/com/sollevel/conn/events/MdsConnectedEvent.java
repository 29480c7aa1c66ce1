/*
 * Event named MdsConnectedEvent that wraps the trigger and the MdsNetwork in an AuthNetworkEvent
 * payload.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.net.mds.MdsNetwork;
import app.network.login.AuthNetworkEvent;

/**
 * Use to enact service connected
 */

public class MdsConnectedEvent extends ConnectivityEvent {
	
	public MdsConnectedEvent(ConnectTrigger trigger, MdsNetwork mdsNetwork) {
			super("MdsConnectedEvent");
			super.payload = new AuthNetworkEvent(trigger, mdsNetwork);
	}
}
