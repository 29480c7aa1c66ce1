/*
 * Phone-state listener that acts only when a call ends. When the state returns to idle, it starts
 * a HangUpSignalThread, which reruns the service's scheduler one second later. Off-hook and
 * ringing states do nothing.
 */
package com.ixvirio.hotspot.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.core.Hotspot;

class CallStateListener extends PhoneStateListener
{
	/**
	 * Package-private so that HangUpSignalThread can reach the service through this listener.
	 */
	final HotspotService service;

	CallStateListener(HotspotService service)
	{
		this.service = service;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		Hotspot.hotspotLog("HotspotService", "Received Phone State change");
		switch (state)
		{
		case TelephonyManager.CALL_STATE_IDLE:
			Hotspot.hotspotLog("HotspotService", "Received Phone Hang Up");
			// A new thread for each idle event keeps the one-second wait off the listener's
			// callback thread.
			HangUpSignalThread hangUp = new HangUpSignalThread(this);
			hangUp.start();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			break;
		}
	}
}
