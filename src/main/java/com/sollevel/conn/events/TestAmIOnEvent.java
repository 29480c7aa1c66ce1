/*
 * Event named TestAmIOnEvent whose PortalUrlEvent payload holds the probe URL list, the trigger
 * and the network. Callers can only create it with auto-redirect off, and then adjust the timeout,
 * non-portal vicinity, auto-redirect and auth service through setters on that same payload.
 */
package com.sollevel.conn.events;

import app.connect.model.ConnectTrigger;
import app.network.result.PortalUrlEvent;
import app.wifi.WifiNetwork;
import app.passpoint.policy.ProviderConfig;
import app.policy.TimeoutPolicy;
import app.util.WebProbeInfo;

import java.util.List;

/**
 * For AmIOn use case
 */

public class TestAmIOnEvent extends ConnectivityEvent {
	/**
	 * The only public constructor, so every instance starts with auto-redirect false until
	 * setAutoRedirectEnabled changes it.
	 */
	public TestAmIOnEvent(List<WebProbeInfo> amIOnUrlList, ConnectTrigger trigger, WifiNetwork wifiNetwork) {
		this(amIOnUrlList, trigger, wifiNetwork, false);
	}

	private TestAmIOnEvent(List<WebProbeInfo> amIOnUrlList, ConnectTrigger trigger, WifiNetwork wifiNetwork, boolean autoRedirectEnabled) {
		super("TestAmIOnEvent");
		super.payload = new PortalUrlEvent(amIOnUrlList, trigger, wifiNetwork, autoRedirectEnabled);
	}
	
	/**
	 * Each setter below casts the payload to PortalUrlEvent and throws ClassCastException if it
	 * has been replaced by another type.
	 */
	public void setTimeoutPolicy(TimeoutPolicy.Timeout timeoutPolicy) {
		((PortalUrlEvent) super.payload).setTimeout(timeoutPolicy);
	}
	
	public void setNonPortalVicinity(double setNonPortalVicinity) {
		((PortalUrlEvent) super.payload).setNonPortalVicinity(setNonPortalVicinity);
	}
	
	public void setAutoRedirectEnabled(boolean isAutoRedirectEnabled){
		((PortalUrlEvent) super.payload).setAutoRedirectEnabled(isAutoRedirectEnabled);
	}
	
	public void setAuthService(ProviderConfig authService){
		((PortalUrlEvent) super.payload).setAuthService(authService);
	}
	
}
