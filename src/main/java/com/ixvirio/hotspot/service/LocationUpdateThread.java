/*
 * Processes the service's latest location fix on a worker thread and logs its start, its
 * completion or any Throwable. The finally block resets the service's processing-fix flag before
 * it lowers the outstanding-thread count and signals waiters.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

class LocationUpdateThread extends Thread
{
	private final HotspotService service;
	
	LocationUpdateThread(HotspotService service)
	{
		this.service = service;
	}

	public void run()
	{
		try
		{
			Hotspot.hotspotLog("HotspotService", "Location update running");
			this.service.processFix();
			Hotspot.hotspotLog("HotspotService", "location update thread completed");				
		}
		catch(Throwable t)
		{
			Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: " + t.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", t);
		}
		finally
		{
			/* always clear the processing flag, whatever the outcome */
			this.service.mProcessingFix = false;
			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();
		}
	}
}
