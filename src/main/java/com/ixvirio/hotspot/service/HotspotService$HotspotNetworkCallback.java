package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.ixvirio.hotspot.core.Hotspot;

@SuppressLint("NewApi")
class HotspotService$HotspotNetworkCallback extends ConnectivityManager.NetworkCallback {

	/**
	 * Written on the callback thread and read by network() without synchronization.
	 */
	Network mNetwork;
	final HotspotService service;
	private Object mSync = new Object();

	HotspotService$HotspotNetworkCallback(HotspotService service) {
		this.service = service;
	}

	/**
	 * Waits up to one second for onAvailable. A notify that comes before the wait starts is lost,
	 * so callers must check network() afterwards and allow for null.
	 */
	public void block() throws InterruptedException {
		synchronized (mSync) {
			mSync.wait(1000L);
		}
	}

	public Network network() {
		return mNetwork;
	}

	@Override
	public void onAvailable(Network network) {
		Hotspot.hotspotLog("HotspotService", "NetCallback:onAvailable()");
		mNetwork = network;
		synchronized (mSync) {
			// Wakes one thread waiting in block(). mNetwork is set before the lock is taken.
			mSync.notify();
		}
	}

	@Override
	public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
		Hotspot.hotspotLog("HotspotService", "NetCallback:onCapabilitiesChanged()");
	}

	@Override
	public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
		Hotspot.hotspotLog("HotspotService", "NetCallback:onLinkPropertiesChanged(): " + properties.toString());
	}

	@Override
	public void onLosing(Network network, int maxMsToLive) {
		Hotspot.hotspotLog("HotspotService", "NetCallback:onLosing()");
	}

	@Override
	public void onLost(Network network) {
		Hotspot.hotspotLog("HotspotService", "NetCallback:onLost()");
	}
}
