/*
 * Event named PreAmIonEvent whose AuthServicesEvent payload holds the trigger, the network and an
 * allow-reject flag; the probe entries can be added later with setAmIOnConfig.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.AuthServicesEvent;
import app.wifi.WifiNetwork;
import app.util.WebProbeInfo;

import java.util.List;

/**
 * Event used before the AmIOn test.
 */

public class PreAmIonEvent extends ConnectivityEvent {

	/**
	 * Same as the three-argument constructor with allowRejectEntries set to false.
	 */
	public PreAmIonEvent(ConnectTrigger trigger, WifiNetwork wiFiNetwork) {
		super("PreAmIonEvent");
		super.payload = new AuthServicesEvent(trigger, wiFiNetwork, false);
	}

	public PreAmIonEvent(ConnectTrigger trigger, WifiNetwork wiFiNetwork, boolean allowRejectEntries) {
		super("PreAmIonEvent");
		super.payload = new AuthServicesEvent(trigger, wiFiNetwork, allowRejectEntries);
	}

	/**
	 * Puts the entries on the existing payload; the cast throws if the payload is not an
	 * AuthServicesEvent.
	 */
	public void setAmIOnConfig(List<WebProbeInfo> amIOnConfig) {
		((AuthServicesEvent) super.payload).setAmIOnEntries(amIOnConfig);
	}
}
