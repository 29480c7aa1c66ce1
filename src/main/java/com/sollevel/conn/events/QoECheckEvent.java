/*
 * Event named QoECheckEvent whose ConnectionStatusEvent payload bundles the status code, trigger,
 * auth method, network and connectivity stage given to the constructor.
 */
package com.sollevel.conn.events;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectivityStage;
import app.network.result.ConnectionStatusEvent;
import app.wifi.WifiNetwork;

/**
 * Triggers a QoE check.
 */

public class QoECheckEvent extends ConnectivityEvent {

	public QoECheckEvent (int connectionStatus, ConnectTrigger trigger, AuthMethod method, WifiNetwork wifiNetwork, ConnectivityStage stage) {
		super("QoECheckEvent");
		super.payload = new ConnectionStatusEvent(connectionStatus, trigger, method, wifiNetwork, stage);
	}
}
