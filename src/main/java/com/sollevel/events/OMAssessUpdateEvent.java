package com.sollevel.events;

import com.sollevel.conn.wlan.WlanNetwork;

/**
 * Carries the Wi-Fi network that an assess update refers to.
 */
public class OMAssessUpdateEvent extends OMEvent
{
	private WlanNetwork network;

	public OMAssessUpdateEvent(WlanNetwork network)
	{
		this.network = network;
	}

	public WlanNetwork getNetwork()
	{
		return network;
	}

}
