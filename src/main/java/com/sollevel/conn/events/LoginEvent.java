/*
 * Event named LoginEvent whose payload is a LoginDataEvent built from the trigger, the network and
 * the config response. The setters then add further login inputs to that same payload after
 * construction: auth and captcha APIs, credentials, identity data, the probe list, the flight info
 * API and the three ISEEL values. Each setter casts the payload back to LoginDataEvent, so each
 * one works only while the payload is still the object the constructor created.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.Credentials;
import app.network.result.ConfigHttpResponse;
import app.network.result.LoginDataEvent;
import app.wifi.WifiNetwork;
import app.passpoint.policy.ProviderConfig;
import app.util.WebProbeInfo;

import com.sollevel.auth.fhis.db.WifiIdentity;

import java.util.ArrayList;

/**
 * Use case specific for login
 */

public class LoginEvent extends ConnectivityEvent {

	public LoginEvent(ConnectTrigger trigger, WifiNetwork wifiNetwork, ConfigHttpResponse configHttpResponse) {
		super("LoginEvent");
		super.payload = new LoginDataEvent(trigger, wifiNetwork, configHttpResponse);
	}

	/**
	 * Sets the device-auth API and the in-flight auth-check API together, so callers supply both
	 * in one call.
	 */
	public void setInflightAuthUrl(ProviderConfig.ApiInfo authDeviceApi, ProviderConfig.ApiInfo authCheckApi) {
		LoginDataEvent data = (LoginDataEvent) super.getPayload();

		data.setAuthDeviceApi(authDeviceApi);
		data.setInflightAuthCheckApi(authCheckApi);
	}

	/**
	 * Sets the captcha request and validate APIs as a pair on the payload.
	 */
	public void setInflightCaptchaUrl(ProviderConfig.ApiInfo captchaRequestApi, ProviderConfig.ApiInfo captchaValidateApi) {
		LoginDataEvent data = (LoginDataEvent) super.getPayload();

		data.setCaptchaRequestApi(captchaRequestApi);
		data.setCaptchaValidateApi(captchaValidateApi);
	}

	public void setCredentials(Credentials credentials) {
		((LoginDataEvent) super.getPayload()).setCredentials(credentials);
	}

	public void setFhisData(WifiIdentity data) {
		((LoginDataEvent) super.getPayload()).setFhisLoginInfo(data);
	}

	/**
	 * The list is passed straight to the payload's setAmIonList.
	 */
	public void setAmIOnList(ArrayList<WebProbeInfo> amIOnList) {
		((LoginDataEvent) super.getPayload()).setAmIonList(amIOnList);
	}

	public void setFlightInfoApi(ProviderConfig.ApiInfo flightInfoApi) {
		((LoginDataEvent) super.getPayload()).setFlightInfoApi(flightInfoApi);
	}

	/**
	 * Each of the three ISEEL setters writes a single value, so a caller sets the key version,
	 * algorithm and public key through separate calls.
	 */
	public void setISEELKeyVersion(String keyVersion) {
		((LoginDataEvent) super.getPayload()).setISEELKeyVersion(keyVersion);
	}

	public void setISEELAlgorithm(String algorithm) {
		((LoginDataEvent) super.getPayload()).setISEELAlgorithm(algorithm);
	}

	public void setISEELPublicKey(String publicKey) {
		((LoginDataEvent) super.getPayload()).setISEELPublicKey(publicKey);
	}
}
