/*
 * Runs the service's connection routine for one SSID and BSSID on a worker thread and passes
 * bypassBlacklist through unchanged. Any Throwable is logged. The outstanding-thread count is
 * always lowered and waiters signalled, whether the connection routine succeeded or threw.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

class ConnectToThread extends Thread
{
	private final String ssid;
	private final String bssid;
	private final boolean bypassBlacklist;
	private final HotspotService service;
	
	ConnectToThread(HotspotService service, String ssid, String bssid, boolean bypassBlacklist)
	{
		this.service = service;
		this.ssid = ssid;
		this.bssid = bssid;
		this.bypassBlacklist = bypassBlacklist;
	}

	public void run()
	{
		try
		{
			Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
			this.service._connectTo(this.ssid, this.bssid, this.bypassBlacklist);
		}
		catch(Throwable t)
		{
			Hotspot.hotspotLog("HotspotService", "Throwable in connectTo thread: " + t.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", t);
		}
		finally
		{
			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();			
		}
	}
}
