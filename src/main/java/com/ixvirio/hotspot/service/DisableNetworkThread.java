/*
 * Disables one network, given by SSID and BSSID, through the service on a worker thread, always
 * with false as the third argument. Failures are logged. The outstanding-thread count is lowered
 * and waiters are signalled in every case.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

class DisableNetworkThread extends Thread
{
	private final String ssid;
	private final String bssid;
	private final HotspotService service;

	DisableNetworkThread(HotspotService service, String ssid, String bssid)
	{
		this.service = service;
		this.ssid = ssid;
		this.bssid = bssid;		
	}

	public void run()
	{
		try
		{
			Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
			this.service._disableNetwork(this.ssid, this.bssid, false);
		}
		catch(Throwable t)
		{
			Hotspot.hotspotLog("HotspotService", "Throwable in disable network thread: " + t.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", t);
		}
		finally
		{
			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();
		}
	}
}
