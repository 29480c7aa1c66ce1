/*
 * Event named LogoutEvent whose LogOutEvent2 payload records the auth method that asked for
 * logout, the trigger and the network.
 */
package com.sollevel.conn.events;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.network.result.LogOutEvent2;
import app.wifi.WifiNetwork;
import app.passpoint.policy.ProviderConfig;

/**
 * Use this to symbolize logout is triggered.
 */

public class LogoutEvent extends ConnectivityEvent {
	public LogoutEvent(AuthMethod callingMethod, ConnectTrigger connectTrigger, WifiNetwork wifiNetwork)
	{
    	super("LogoutEvent");

		super.payload = new LogOutEvent2(callingMethod, connectTrigger, wifiNetwork);
	}

	/**
	 * Adds the logout API to the payload after construction; the cast throws if the payload is no
	 * longer a LogOutEvent2.
	 */
	public void setLogOutApi(ProviderConfig.ApiInfo logOutApi) {
		((LogOutEvent2) super.getPayload()).setLogOutApi(logOutApi);
	}
}
