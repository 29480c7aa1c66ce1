/*
 * Contract for resetting, refreshing and reading per-session Wi-Fi transmit and receive counters.
 */
package com.sollevel.demeter;

public interface WifiTrafficCounter { 
	public void resetWiFiCounter();
	public void updateWifiTrafficCounter();
	public long getWifiSessionTx();
	public long getWifiSessionRx();
}
