/*
 * Event named WifiConnectedEvent whose ConnectionStatusExtraEvent payload bundles the state code,
 * trigger, auth method, network, connectivity stage and an untyped phoneInfo object.
 */
package com.sollevel.conn.events;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectivityStage;
import app.network.result.ConnectionStatusExtraEvent;
import app.wifi.WifiNetwork;

/**
 * A system event use case
 */

public class WifiConnectedEvent extends ConnectivityEvent {

	public WifiConnectedEvent(int state, ConnectTrigger connectTrigger, AuthMethod authMethod, WifiNetwork wiFiNetwork, ConnectivityStage connectivityStage, Object phoneInfo) {
			super("WifiConnectedEvent");
			super.payload = new ConnectionStatusExtraEvent(state, connectTrigger, authMethod, wiFiNetwork, connectivityStage, phoneInfo);
	}
}
