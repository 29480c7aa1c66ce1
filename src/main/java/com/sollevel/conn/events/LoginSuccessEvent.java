/*
 * Event named LoginSuccessEvent. Its LoginResultEvent payload holds the result code, auth method,
 * trigger, network, service list and auto-login flag. It builds the same payload type as
 * LoginFailedEvent, so only the event name distinguishes them.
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

public class LoginSuccessEvent extends ConnectivityEvent {

	public LoginSuccessEvent(int loginResult, AuthMethod authMethod, ConnectTrigger trigger, WifiNetwork wifiNetwork, List<Integer> services, boolean isAutoLogin) {
		super("LoginSuccessEvent");
		super.payload = new LoginResultEvent(loginResult, authMethod, trigger,
				wifiNetwork, services, isAutoLogin);
	}

}
