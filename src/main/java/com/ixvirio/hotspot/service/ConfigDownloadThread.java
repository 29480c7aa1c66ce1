/*
 * Updates the core configuration on a worker thread, with up to three tries and a two-minute wait
 * after each failure. When it is done, it lowers the outstanding-thread count and signals waiters.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

class ConfigDownloadThread extends Thread
{
	private final HotspotService service;

	ConfigDownloadThread(HotspotService service)
	{
		this.service = service;
	}

	/**
	 * Recursive retry. With update(3), three failures in a row make three doConfigUpdate calls and
	 * three sleeps, and then update(0) only logs.
	 */
	private void update(int attempts) throws InterruptedException
	{
		if(attempts <= 0)
			Hotspot.hotspotLog("HotspotService", "Exceeded [3] attempts to download the plist");
		else
		{
			Hotspot.CoreConfiguration coreConfig = this.service.initializeCoreConfig();
			if(this.service.mHotspot.doConfigUpdate(coreConfig) == false)
			{
				// 120000 ms is two minutes. An interrupt during this sleep ends all retries
				// through the catch in run.
				this.sleep(120000L);
				Hotspot.hotspotLog("HotspotService", "Attempting to re-down load plist");
				update(attempts-1);
			}
		}						
	}
	
	public void run()
	{
		try {
			update(3);
		} catch (InterruptedException e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		} finally {
			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();
		}
	}
}
