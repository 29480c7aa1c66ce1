/*
 * Immutable event holding two Wi-Fi radio states as ints, the new one and the one before it. Both
 * are set once in the constructor and only read afterwards.
 */
package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Broadcast when the Wi-Fi radio state changes; the states are WifiManager.WIFI_STATE_* values.
 */
public class OMWiFiStateChangeEvent extends OMEvent
{

	private final int currentWiFiState;
	private final int previousWiFiState;

	public OMWiFiStateChangeEvent(int currentWiFiState, int previousWiFiState)
	{
		this.currentWiFiState = currentWiFiState;
		this.previousWiFiState = previousWiFiState;
	}

	public int getCurrentWiFiState()
	{
		return currentWiFiState;
	}

	public int getPreviousWiFiState()
	{
		return previousWiFiState;
	}
}
