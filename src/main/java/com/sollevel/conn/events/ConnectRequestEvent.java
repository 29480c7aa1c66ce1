/*
 * Event named ConnectRequestEvent that wraps the trigger, the target connection and the
 * credentials in a CredentialsResult payload for whichever handler receives it.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.Credentials;
import app.network.NetworkConnection;
import app.network.result.CredentialsResult;

/**
 * Requests a connection to the given network.
 */

public class ConnectRequestEvent extends ConnectivityEvent{

	public ConnectRequestEvent(ConnectTrigger connectTrigger, NetworkConnection networkConnection, Credentials credentials) {
		super("ConnectRequestEvent");
		super.payload = new CredentialsResult(connectTrigger, networkConnection, credentials);
	}

}
