/*
 * Runs the service's aggregate report on its own thread and logs anything thrown. The finally
 * block then always lowers the service's outstanding-thread count, clears the service's
 * report-thread reference and wakes threads waiting on the shared wait object.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

class AggregateReportThread extends Thread 
{
	private final HotspotService service;

	AggregateReportThread(HotspotService service)
	{
		this.service = service;
	}

	public void run()
	{
		try
		{
			this.service.sendAggregateReport();
		}
		catch(Throwable t)
		{
			Hotspot.hotspotLogStackTrace("HotspotService", t);
		}
		finally
		{
			this.service.mOutstandingThreads.decrementAndGet();
			this.service.mReportThread = null;
			HotspotService.signalWaitObject();
		}
	}
}
