/*
 * Timer task that checks whether a connection attempt to one SSID and BSSID produced a Wi-Fi
 * connection. If it did not, the task flags a disconnect, passes a LOGIN_FAILED intent carrying
 * both identifiers to the service's state handler, and blacklists the network. In every case it
 * cancels and clears the service's connect timer, lowers the outstanding-thread count and signals
 * waiters.
 */
package com.ixvirio.hotspot.service;

import android.content.Intent;
import android.net.wifi.WifiInfo;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.TimerTask;

class ConnectTimeoutTask extends TimerTask
{
	private final String ssid;
	private final String bssid;
	private final HotspotService service;

	ConnectTimeoutTask(HotspotService service, String ssid, String bssid)
	{
		this.service = service;
		this.ssid = ssid;
		this.bssid = bssid;
	}
	
	public void run()
	{
		try
		{
			/* a connection not made by now is treated as a failed login */
			WifiInfo wInfo = this.service.mWm.getConnectionInfo();
			if(CoreUtils.isWifiConnected(HotspotService.mContext, wInfo) == false)
			{
				Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + this.ssid);
				
				this.service.mDisconnectOccurred = true;
				Intent intent = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
				// Limits the intent to this app's own package.
				intent.setPackage(HotspotService.mContext.getPackageName());
				intent.putExtra("ssid", this.ssid);
				intent.putExtra("bssid", this.bssid);	
				this.service.handleHotspotState(1, intent);
				Hotspot.hotspotLog("HotspotService", "Black listing because login failed");
				// The network is blacklisted only after the failure has been handed to the state
				// handler.
				this.service.addToBlacklist(this.ssid,this.bssid);
			}
			else
				Hotspot.hotspotLog("HotspotService", "connectTo() made a connection to " + new SSID(wInfo));
		}
		catch(Throwable t)
		{
			Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: " + t.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", t);
		}
		finally
		{
			// Cancelling stops any later runs on that timer. Nulling the field means a later null
			// check finds no pending connect timer.
			if(this.service.mConnectToTimer != null)
			{
				this.service.mConnectToTimer.cancel();
				this.service.mConnectToTimer = null;
			}

			this.service.mOutstandingThreads.decrementAndGet();
			HotspotService.signalWaitObject();
		}
	}
}
