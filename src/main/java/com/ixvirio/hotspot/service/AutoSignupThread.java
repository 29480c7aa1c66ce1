/*
 * Runs the service's auto-signup on a worker thread and logs its start, its completion or any
 * Throwable. The finally block clears the service's auto-signup thread reference before it lowers
 * the outstanding-thread count and signals waiters, so the reference is already null when the
 * signal goes out.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

class AutoSignupThread extends Thread
{
	private final HotspotService service;

	AutoSignupThread(HotspotService service)
	{
		this.service = service;
	}

	public void run()
	{
		try
		{
			Hotspot.hotspotLog("HotspotService", "Auto-signup started");
			this.service.doAutoSignup();
			Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
		}
		catch(Throwable t)
		{
			Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: " + t.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", t);
		}
		finally
		{
			this.service.mAutoSignupThread = null;
			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();			
		}
	}
}
