/*
 * Carries the scan result list as given. The event holds the caller's list reference, so later
 * changes to that list show through getNetworkScanList.
 */
package com.sollevel.events.wifi;

import android.net.wifi.ScanResult;

import com.sollevel.events.OMEvent;

import java.util.List;

/**
 * Carries the list of networks of a Wi-Fi scan.
 */
public class OMWiFiScanResultEvent extends OMEvent
{

	private final List<ScanResult> networkScanList;

	public OMWiFiScanResultEvent(List<ScanResult> networkScanList)
	{
		this.networkScanList = networkScanList;
	}

	public List<ScanResult> getNetworkScanList()
	{
		return networkScanList;
	}
}
