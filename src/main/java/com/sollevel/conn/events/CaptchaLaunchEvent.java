/*
 * Event named CaptchaLaunchEvent whose payload is a LoginDataEvent built from the trigger, the
 * network and the config response.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.ConfigHttpResponse;
import app.network.result.LoginDataEvent;
import app.wifi.WifiNetwork;

public class CaptchaLaunchEvent extends ConnectivityEvent {


	/**
	 * The parameters arrive network first, but LoginDataEvent receives the trigger first.
	 */
	public CaptchaLaunchEvent(WifiNetwork wifiNetwork, ConnectTrigger trigger,
	                          ConfigHttpResponse configHttpResponse) {
		super("CaptchaLaunchEvent");

		super.payload = new LoginDataEvent(trigger, wifiNetwork, configHttpResponse);
	}

}
