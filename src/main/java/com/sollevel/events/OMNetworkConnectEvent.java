package com.sollevel.events;

import com.sollevel.conn.wlan.WlanNetwork;

/**
 * Carries the Wi-Fi network of a connect event.
 */
public class OMNetworkConnectEvent extends OMEvent
{
	private WlanNetwork network;

	public OMNetworkConnectEvent(WlanNetwork network)
	{
		this.network = network;
	}

	public WlanNetwork getNetwork()
	{
		return network;
	}

}
