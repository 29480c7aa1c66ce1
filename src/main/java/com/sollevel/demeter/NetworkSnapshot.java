package com.sollevel.demeter;

import app.wifi.WifiNetwork;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A simple class to hold a snapshot of the network map
 * and compute the overlap with another snapshot
 *
 */

class NetworkSnapshot {

	/**
	 * Keyed by SSID: networks sharing an SSID collapse to one entry, the last one in the list
	 * winning.
	 */
	private HashMap<String, WifiNetwork> networkMap = new HashMap<>();

	public NetworkSnapshot(List<WifiNetwork> networkList) {
		for (WifiNetwork current : networkList) {
			// Each network is cloned so later changes to the caller's list do not reach the
			// snapshot.
			networkMap.put(current.getSSID(), current.clone());
		}
	}

	public synchronized HashMap<String, WifiNetwork> getNetworkMap() {
		return networkMap;
	}

	/**
	 * Compute the ratio of access points that are present in both
	 * snapshots.
	 *
	 * The return value is the ratio of the intersection of this snapshot and
	 * the other with the other snapshot. I.e.: f(a,b) = intersect(a,b)/b
	 *
	 * A null snapshot gives 1.0, an empty one 0.0. NO other validation is performed.
	 *
	 * @param other the other snapshot
	 * @return ratio between 0.0 and 1.0
	 */
	public synchronized double overlap(NetworkSnapshot other) {
		double ret = 1.0;
		if (null != other) {
			// Access points from all networks of the other snapshot are pooled into one set, so
			// duplicates count once.
			Set<Object> otherAps = new HashSet<>();
			Collection<WifiNetwork> otherNetworks = other.networkMap.values();
			for (WifiNetwork net : otherNetworks) {
				otherAps.addAll(net.getAccessPointList());
			}

			if (otherAps.size() == 0) {
				ret = 0.0;
			} else {

				Set<Object> myAps = new HashSet<>();
				Collection<WifiNetwork> myNetworks = getNetworkMap().values();
				for (WifiNetwork net : myNetworks) {
					myAps.addAll(net.getAccessPointList());
				}

				// After this, myAps holds only access points seen in both snapshots; e.g. 3 shared
				// out of 4 in the other gives 0.75.
				myAps.retainAll(otherAps);
				double numerator = (double) myAps.size();
				double denominator = (double) otherAps.size();
				ret = numerator / denominator;
			}
		}
		return ret;
	}

}
