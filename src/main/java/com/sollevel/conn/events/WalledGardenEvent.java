/*
 * Event named WalledGardenEvent whose CaptivePortalEvent payload holds the trigger, the network
 * and, in one constructor, a connectivity-lost flag. The setters check the payload's runtime type
 * before writing, and silently do nothing when it does not match.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.AuthServicesEvent;
import app.network.result.CaptivePortalEvent;
import app.wifi.WifiNetwork;

import com.sollevel.statemachine.Payload;

/**
 * Use case for hotspot / captive portal
 */

public class WalledGardenEvent extends ConnectivityEvent {

	public WalledGardenEvent(ConnectTrigger trigger, WifiNetwork wifiNetwork) {
		super("WalledGardenEvent");

		super.payload = new CaptivePortalEvent(trigger,wifiNetwork);
	}

	/**
	 * Unlike the two-argument form, this one also records whether connectivity was lost.
	 */
	public WalledGardenEvent(boolean isConnectivityLost, ConnectTrigger trigger, WifiNetwork wifiNetwork) {
		super("WalledGardenEvent");

		super.payload = new CaptivePortalEvent(isConnectivityLost, trigger, wifiNetwork);
	}

	/**
	 * Also handles an AuthServicesEvent payload, which neither constructor here builds; any other
	 * payload type is left unchanged.
	 */
	public void setBehindCaptivePortal(boolean result) {
		Payload payload = super.getPayload();
		if(payload instanceof CaptivePortalEvent) {
			((CaptivePortalEvent) payload).setBehindCaptivePortal(result);
		}
		else if(payload instanceof AuthServicesEvent) {
			((AuthServicesEvent) payload).setBehindCaptivePortal(result);
		}
	}

	/**
	 * Applies only to a CaptivePortalEvent payload; otherwise the call has no effect.
	 */
	public void setUserInitiatedLogout() {
		Payload payload = super.getPayload();
		if(payload instanceof CaptivePortalEvent) {
			((CaptivePortalEvent) payload).setUserInitiateLogout();
		}
	}

	public void setEmptyCredentialState() {
		Payload payload = super.getPayload();
		if(payload instanceof CaptivePortalEvent) {
			((CaptivePortalEvent) payload).setEmptyCredentialState();
		}
	}
}
