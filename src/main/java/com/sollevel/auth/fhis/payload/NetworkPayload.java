/*
 * Holds a network's SSID and BSSID; FhisLookupState reads both on entry, logs them and records
 * them.
 */
package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.Payload;

public class NetworkPayload extends Payload
{
	private String ssid;
	private String bssid;

	public NetworkPayload(String ssid, String bssid)
	{
		this.ssid = ssid;
		this.bssid = bssid;
	}

	public String getBssid()
	{
		return bssid;
	}

	public String getSsid()
	{
		return ssid;
	}
}
