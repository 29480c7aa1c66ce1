/*
 * Location listener that feeds fixes to the service. Each new location becomes the current fix, a
 * disabled provider clears the fix with null, and provider-enabled and status-change events are
 * ignored.
 */
package com.ixvirio.hotspot.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class ServiceLocationListener implements LocationListener
{
	private final HotspotService service;

	ServiceLocationListener(HotspotService service)
	{
		this.service = service;
	}

	public void onLocationChanged(Location location)
	{
		this.service.setFix(location);
	}
	
	public void onProviderDisabled(String provider)
	{
		this.service.setFix(null);
	}
	
	public void onProviderEnabled(String provider)
	{
				
	}
	
	public void onStatusChanged(String provider, int status, Bundle info)
	{
		
	}
}
