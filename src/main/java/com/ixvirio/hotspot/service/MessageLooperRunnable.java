/*
 * Runnable that runs the service's message looper on whatever thread executes it.
 */
package com.ixvirio.hotspot.service;

class MessageLooperRunnable implements Runnable
{
	private final HotspotService service;

	MessageLooperRunnable(HotspotService service)
	{
		this.service = service;
	}

	public void run()
	{
		this.service.serviceMessageLooper();
	}
}
