/*
 * Waits one second after a call ends, then asks the service, reached through the listener's field,
 * to run its scheduler at once. Any exception is logged, including an interrupt during the wait,
 * which skips the scheduler run.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

class HangUpSignalThread extends Thread
{
	private final CallStateListener listener;

	HangUpSignalThread(CallStateListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		try
		{
			sleep(1000L);
			Hotspot.hotspotLog("HotspotService", "Updating Signal Strength Based On Phone Hang Up");
			this.listener.service.runSchedulerNow();
		}
		catch (Exception exception)
		{
			Hotspot.hotspotLogStackTrace("HotspotService", exception);
		}
	}
}
