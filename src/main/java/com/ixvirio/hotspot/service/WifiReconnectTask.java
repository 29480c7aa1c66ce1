/*
 * One-shot timer task that asks the Wi-Fi manager to reconnect and logs any exception. In its
 * finally block it cancels the timer it was given, so that timer runs nothing more, then lowers
 * the outstanding-thread count and signals waiters.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Timer;
import java.util.TimerTask;

class WifiReconnectTask extends TimerTask
{
	private final HotspotService service;
	/**
	 * The timer that schedules this task. It is held so that run can cancel it.
	 */
	private final Timer timer;

	WifiReconnectTask(HotspotService service, Timer timer)
	{
		this.service = service;
		this.timer = timer;
	}
	
	public void run()
	{
		try
		{
			Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
			this.service.mWm.reconnect();
		}
		catch(Exception e)
		{
			Hotspot.hotspotLog("HotspotService", "Exception issuing reconnect: " + e.toString());
		}
		finally
		{
			this.timer.cancel();
			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();			
		}
	}
}
