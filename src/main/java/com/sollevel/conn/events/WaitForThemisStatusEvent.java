package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.ConfigHttpResponse;
import app.network.result.LoginDataEvent;
import app.wifi.WifiNetwork;

/**
 * Use case where we wait for a Themis status telling whether captchas are enabled or not.
 */

public class WaitForThemisStatusEvent extends ConnectivityEvent {
	
	/**
	 * Uses the LoginDataEvent payload, so setShowCaptcha can later record whether a captcha is
	 * needed.
	 */
	public WaitForThemisStatusEvent(ConnectTrigger trigger, WifiNetwork wifiNetwork, ConfigHttpResponse configHttpResponse) {
		super("WaitForThemisStatusEvent");
		super.payload = new LoginDataEvent(trigger, wifiNetwork, configHttpResponse);
	}

	public void setShowCaptcha(boolean authCaptcha) {
		((LoginDataEvent)super.getPayload()).setShowCaptcha(authCaptcha);
	}
}
