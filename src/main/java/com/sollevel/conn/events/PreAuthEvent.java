/*
 * Event named PreAuthEvent whose CredentialsAmIOnResultEvent payload is built from the config
 * response, the trigger and the network, in that order.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.Credentials;
import app.network.result.ConfigHttpResponse;
import app.network.result.CredentialsAmIOnResultEvent;
import app.wifi.WifiNetwork;

/**
 * Event for the pre-authentication step.
 */

public class PreAuthEvent extends ConnectivityEvent {
	public PreAuthEvent(WifiNetwork wifiNetwork, ConnectTrigger trigger, ConfigHttpResponse resultEvent) {
		super("PreAuthEvent");
		super.payload = new CredentialsAmIOnResultEvent(resultEvent, trigger, wifiNetwork);
	}

	/**
	 * Credentials are attached after construction because the constructor does not take them; the
	 * cast throws if the payload was replaced.
	 */
	public void setCredentials(Credentials credentials) {
		((CredentialsAmIOnResultEvent)super.payload).setCredentials(credentials);
	}
}
