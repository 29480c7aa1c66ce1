/*
 * Event named MdsDisconnectedEvent that builds the same AuthNetworkEvent payload as
 * MdsConnectedEvent; only its name differs.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.net.mds.MdsNetwork;
import app.network.login.AuthNetworkEvent;

public class MdsDisconnectedEvent extends ConnectivityEvent {
	
	public MdsDisconnectedEvent(ConnectTrigger trigger, MdsNetwork mdsNetwork){
			super("MdsDisconnectedEvent");
			super.payload = new AuthNetworkEvent(trigger, mdsNetwork);
	}
	
}
