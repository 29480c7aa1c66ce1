package com.sollevel.events;

/**
 * An event indicating the current status of the VPN
 * 
 */
public class OMVpnStatusEvent extends OMEvent
{
	/**
	 * The status is stored but has no getter; only the detail status is readable.
	 */
	private String status;
	private String detailStatus;

	public OMVpnStatusEvent(final String status, final String detailStatus)
	{
		this.status = status;
		this.detailStatus = detailStatus;
	}

	public String getDetailStatus() {
		return detailStatus;
	}
}
