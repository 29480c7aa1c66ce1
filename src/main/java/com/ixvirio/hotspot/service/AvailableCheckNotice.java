/*
 * Runnable that shows a long toast with a message the service picks from one of two message keys.
 * Any Throwable is logged instead of propagating. Because it uses Toast, it needs a thread with a
 * Looper.
 */
package com.ixvirio.hotspot.service;

import android.widget.Toast;

import com.ixvirio.hotspot.core.Hotspot;

class AvailableCheckNotice implements Runnable
{
	private final HotspotService service;

	AvailableCheckNotice(HotspotService service)
	{
		this.service = service;
	}

	public void run()
	{
		try
		{
			String msg = this.service.selectMessage("old_wifi_available_check_notice", "wifi_available_check_notice");
			Toast.makeText(HotspotService.mContext, msg,Toast.LENGTH_LONG).show();			
		}
		catch(Throwable t)
		{
			Hotspot.hotspotLogStackTrace("HotspotService", t);
		}
	}
}
