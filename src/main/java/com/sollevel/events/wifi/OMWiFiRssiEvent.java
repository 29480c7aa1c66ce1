/*
 * Carries the new RSSI of the connected network as an int, fixed at construction.
 */
package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Broadcast when the signal strength of the connected Wi-Fi network changes.
 */
public class OMWiFiRssiEvent extends OMEvent
{

	private final int rssi;

	public OMWiFiRssiEvent(int rssi)
	{
		this.rssi = rssi;
	}

	public int getRssi()
	{
		return rssi;
	}
}
