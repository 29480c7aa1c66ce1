/*
 * Plain holder whose public fields are filled and read directly, with no checks.
 */
package com.ixvirio.hotspot.core;

/**
 * One Wi-Fi network near a location, as the native core's hotspotGetWifi lists it.
 */
public class GetWifiResult {
    public String ssid;
    public String bssid;
    public double latitude;
    public double longitude;
}
