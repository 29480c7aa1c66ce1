package com.sollevel.events;

/**
 * An event corresponding to the type of VPN User is currently using
 * 
 */
public class OMVpnModeEvent extends OMEvent
{
	/**
	 * A raw int mode, passed through without range checks.
	 */
	private int vpnMode;

	public OMVpnModeEvent(int vpnMode)
	{
		this.vpnMode = vpnMode;
	}

	public int getVpnMode()
	{
		return vpnMode;
	}
}
