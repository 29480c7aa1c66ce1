package com.ixvirio.hotspot.service;

import android.location.Location;

import java.util.List;

// Receivers returning false are dropped from the locator's update list.
public interface HotspotLocator$HotspotLocationUpdateReceiver {
	/**
	 * Return false to stop receiving updates; true keeps this receiver registered.
	 */
	boolean receivedHotspotLocationUpdate(HotspotLocator locator, Location newLocation, List<HotspotConnectionHistory$HotspotLocation> locations);
}
