/*
 * Timer task that interrupts the service's alive-check thread if one is set and ignores any
 * exception from doing so. It then cancels the alive-check timer, lowers the outstanding-thread
 * count, signals the wait object and clears the alive-check thread reference.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.TimerTask;

class AliveCheckTimerTask extends TimerTask {
	private final HotspotService service;

	AliveCheckTimerTask(HotspotService service)
	{
		this.service = service;
	}

	public void run()
	{
		try
		{
			if(this.service.mAliveCheckThread != null)
			{
				Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
				this.service.mAliveCheckThread.interrupt();
			}
		}
		catch(Exception ignore)
		{

		}
		finally
		{
			// Cancelling from inside the task lets this run finish, but nothing further runs on
			// that timer. The null check covers a timer field that is already empty.
			if (this.service.mAliveCheckTimer != null)
				this.service.mAliveCheckTimer.cancel();

			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();						
			this.service.mAliveCheckThread = null;
		}
	}
}
