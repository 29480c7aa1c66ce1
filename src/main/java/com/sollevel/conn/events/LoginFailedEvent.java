/*
 * Event named LoginFailedEvent. Its LoginResultEvent payload holds the result code, auth method,
 * trigger, network, service list and whether the login was automatic. It builds the same payload
 * as LoginSuccessEvent, so only the event name tells the two apart.
 */
package com.sollevel.conn.events;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.network.result.LoginResultEvent;
import app.wifi.WifiNetwork;

import java.util.List;

/**
 * Use case specific for login
 */

public class LoginFailedEvent extends ConnectivityEvent {

	public LoginFailedEvent(int loginResult, AuthMethod authMethod, ConnectTrigger trigger, WifiNetwork wifiNetwork, List<Integer> services, boolean isAutoLogin) {
		super("LoginFailedEvent");

		super.payload = new LoginResultEvent(loginResult, authMethod, trigger,
				wifiNetwork, services, isAutoLogin);
	}

}
