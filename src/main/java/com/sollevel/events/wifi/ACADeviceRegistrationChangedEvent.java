package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * 
 * OMEvent for ACA device registration status change
 *
 */
public class ACADeviceRegistrationChangedEvent extends OMEvent
{
	/**
	 * Holds the status code passed in unchanged; the class itself gives no meaning to any value.
	 */
	private int deviceStatus;

	/**
	 * The constructor for this event.
	 * @param status The responsestatuscode of ACA device registration
	 */
	public ACADeviceRegistrationChangedEvent(int status)
	{
		deviceStatus = status;
	}

	public int getDeviceStatus()
	{
		return deviceStatus;
	}
}
