/*
 * Reverse-geocodes the service's last fix and names the hotspot policy "locality, admin area". It
 * falls back to "default" whenever the lookup does not return exactly one address. Afterwards it
 * marks location as available if a fix exists, then lowers the outstanding-thread count and
 * signals waiters.
 */
package com.ixvirio.hotspot.service;

import android.location.Address;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.List;

class GeocoderThread extends Thread
{
	private final HotspotService service;

	GeocoderThread(HotspotService service)
	{
		this.service = service;
	}
	
	public void run()
	{
		try
		{
			// Asks for at most one address. A null fix, or a failure in the geocoder, throws here
			// and lands in the catch, which leaves the policy name unchanged.
			List<Address> addrList = this.service.mGeocoder.getFromLocation(this.service.mLastFix.getLatitude(), this.service.mLastFix.getLongitude(), 1);
			// An empty result list takes this branch and sets the "default" name.
			if(addrList.size() != 1)
			{
				this.service.mHotspotPolicy.setPolicyName("default");
				Hotspot.hotspotLog("HotspotService", "setting policy name: " + "default");
			}
			else
			{
				Address targetAddr = addrList.get(0);
				this.service.mHotspotPolicy.setPolicyName(targetAddr.getLocality() + ", " + targetAddr.getAdminArea());
				Hotspot.hotspotLog("HotspotService", "setting policy name: " + targetAddr.getLocality() + ", " + targetAddr.getAdminArea());
			}
		}
		catch(Exception e)
		{
			Hotspot.hotspotLog("HotspotService", "geocoder exception: " + e);
		}
		finally
		{
			/* only mark the location as available when there is a fix */
			if(this.service.mLastFix != null)
				this.service.setLocationAvail();

			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();
		}		
	}	
}
