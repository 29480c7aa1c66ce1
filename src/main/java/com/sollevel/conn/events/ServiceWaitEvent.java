/*
 * Event named ServiceWaitEvent; it extends StateMachineEvent directly rather than
 * ConnectivityEvent. Its AuthServicesEvent payload bundles the trigger, connection, reject flag,
 * delay, provider config and transport network.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.NetworkConnection;
import app.network.result.AuthServicesEvent;
import app.passpoint.policy.ProviderConfig;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Used to wait for the services to become available
 */

public class ServiceWaitEvent extends StateMachineEvent {

	/**
	 * transportNetwork is typed as Object and is handed to the payload unchanged.
	 */
	public ServiceWaitEvent(ConnectTrigger trigger, NetworkConnection networkConnection, boolean allowReject, int delay, ProviderConfig providerConfig, Object transportNetwork) {
		super("ServiceWaitEvent");
		super.payload = new AuthServicesEvent(trigger, networkConnection, allowReject, delay, providerConfig, transportNetwork);
	}
}
