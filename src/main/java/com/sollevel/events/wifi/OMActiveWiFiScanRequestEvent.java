/*
 * Carries the requested active scan interval as a long in milliseconds, fixed at construction. For
 * example, 0 asks for the handler's default delays.
 */
package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Asks the scan handler for active Wi-Fi scans at the given interval in milliseconds; zero or
 * less keeps its default delays.
 */
public class OMActiveWiFiScanRequestEvent extends OMEvent
{

	private final long interval;

	public OMActiveWiFiScanRequestEvent(long interval)
	{
		this.interval = interval;
	}

	public long getInterval()
	{
		return interval;
	}
}
