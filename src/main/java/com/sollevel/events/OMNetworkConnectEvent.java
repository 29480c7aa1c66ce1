/*
 * Event wrapping one WifiNetwork passed in at construction; there is no setter, so it stays fixed.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

public class OMNetworkConnectEvent extends OMEvent
{
	private WifiNetwork network;

	public OMNetworkConnectEvent(WifiNetwork network)
	{
		this.network = network;
	}

	public WifiNetwork getNetwork()
	{
		return network;
	}

}
