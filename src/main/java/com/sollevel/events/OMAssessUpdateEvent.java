/*
 * Event holding a single WifiNetwork, set once by the constructor and exposed read-only.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

public class OMAssessUpdateEvent extends OMEvent
{
	private WifiNetwork network;

	public OMAssessUpdateEvent(WifiNetwork network)
	{
		this.network = network;
	}

	public WifiNetwork getNetwork()
	{
		return network;
	}

}
