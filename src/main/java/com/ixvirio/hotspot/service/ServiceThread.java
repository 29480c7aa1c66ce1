/*
 * Thread wrapper for the service's main loop. A Throwable that escapes the loop is logged, and the
 * thread then ends. Unlike the worker threads, it does not touch the outstanding-thread count or
 * signal waiters.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

class ServiceThread extends Thread
{
	private final HotspotService service;

	ServiceThread(HotspotService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		try
		{
			this.service.serviceThread();
		}
		catch(Throwable t)
		{
			Hotspot.hotspotLog("HotspotService", "Throwable from service thread: " + t.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", t);
		}
	}
}
