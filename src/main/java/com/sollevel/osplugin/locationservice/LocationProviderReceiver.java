/*
 * Reacts to location provider change broadcasts on Android 6.0 (API 23) and later by requesting an
 * active Wi-Fi scan and announcing the provider change through the event center; on older versions
 * it does nothing.
 */
package com.sollevel.osplugin.locationservice;

import android.content.Context;
import android.content.Intent;

import app.events2.EventCenter;
import app.util.DeviceIdentifier;

import com.sollevel.events.OMLocationProviderChangedEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.osplugin.OsEventReceiver;

public class LocationProviderReceiver extends OsEventReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(DeviceIdentifier.getAndroidSdkVersion() >= 23)
		{
			EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
			EventCenter.getInstance().broadcast(new OMLocationProviderChangedEvent());
		}
	}
}
