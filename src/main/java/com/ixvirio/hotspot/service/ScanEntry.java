/*
 * Holds one scanned access point, its signal and timestamp, plus flags set by chained setters:
 * managed, portal, preferred, private and blacklist state. The constructor fills in the SSID's
 * security from the capabilities text when it is still unknown. compareTo ranks entries: the
 * connected network first, then managed ones, then among two managed entries the non-blacklisted
 * one, then the stronger signal. Blacklist state comes from a time passed to setBlacklistedUntil,
 * and updateBlackList takes that time from a map keyed by SSID string.
 */
package com.ixvirio.hotspot.service;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.HashMap;

/**
 * This class holds various parameters that correspond to Hot Spot's idea of an
 * access point.
 * 
 */
public class ScanEntry implements Comparable<ScanEntry> {
	private static final int AFTER = 1;
	private static final int EQUAL = 0;
	private static final String TAG = "ScanEntry";
	private static final int BEFORE = -1;
	public long timestamp;
	public int rssi;
	public SSID ssid;
	public String bssid;
	public String capabilities;
	public Boolean managed;
	public Boolean portal;
	public boolean inserted;
	private boolean privateNetwork = false;
	private boolean preferred = false;
	/**
	 * Holds one of the three constants below; isBlacklisted treats both BLACKLISTED and
	 * PERMANENTLY_BLACKLISTED as blacklisted.
	 */
	private int blacklisted;

	public static final int PERMANENTLY_BLACKLISTED = -1;
	public static final int NOT_BLACKLISTED = 0;
	public static final int BLACKLISTED = 1;

	private long blacklistedUntil = 0;
	private long firstSeen = 0;

	public ScanEntry(SSID _ssid, String _bssid, String _capabilities, int _rssi,
			long _timestamp) {

		ssid = _ssid;
		bssid = _bssid;
		capabilities = _capabilities;
		rssi = _rssi;
		timestamp = _timestamp;
		managed = null;
		
		portal = null;
		blacklisted = NOT_BLACKLISTED;

		// Security is inferred only when still unknown and capabilities exist:
		// "[WPA2-PSK-CCMP][ESS]" contains "WPA", so it is secure. Null capabilities leave it
		// unknown, and isSecure then throws SecurityUnknownException.
		if (ssid.secure() == null && _capabilities != null) {
			ssid.setSecurity(secureCapabilities());
		}
	}

	private boolean secureCapabilities() {
		return capabilities.contains("WEP") || capabilities.contains("WPA");
	}

	public int compareTo(ScanEntry en) {

		// When both entries report isConnected, neither is put first and the remaining rules
		// decide the order.
		boolean thisConnected = isConnected();
		boolean enConnected = en.isConnected();
		// equals is not overridden in this class, so only the same instance returns EQUAL at this
		// step.
		if (this.equals(en)) {
			return EQUAL;
		} else if (thisConnected && !enConnected) {
			return BEFORE;
		} else if (enConnected && !thisConnected) {
			return AFTER;
		}

		// When neither entry is managed, the blacklist check is skipped and signal strength alone
		// decides.
		boolean a = isManaged();
		boolean b = en.isManaged();
		if (a && !b) {
			return BEFORE;
		} else if (b && !a) {
			return AFTER;
		} else if (a && b) {

			boolean aBlacklisted = isBlacklisted();
			boolean bBlacklisted = en.isBlacklisted();

			// Example: both managed, A blacklisted at rssi -40, B not blacklisted at rssi -80; B
			// sorts first despite its weaker signal.
			if (!aBlacklisted) {
				if (bBlacklisted) {
					return BEFORE;
				}
			} else {
				if (!bBlacklisted) {
					return AFTER;
				}
			}
		}

		// The higher rssi sorts first, so -50 comes before -70; equal rssi returns EQUAL.
		if (rssi > en.rssi) {
			return BEFORE;
		} else if (en.rssi > rssi) {
			return AFTER;
		}
		return EQUAL;
	}

	public long getBlacklistedUntil() {
		return blacklistedUntil;
	}

	public long getFirstSeen() {
		return firstSeen;
	}

	public boolean getPrivate() {
		return privateNetwork;
	}

	public boolean isBlacklisted() {
		return blacklisted != NOT_BLACKLISTED;
	}

	boolean isConnected() {

		// Needs a live HotspotService instance, and it queries WifiManager on every call, twice
		// per comparison.
		WifiManager wifiManager = (WifiManager) HotspotService.getInstance()
				.getSystemService(
						HotspotService.getInstance().WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if (wifiInfo != null) {

				Hotspot.hotspotLog(TAG, Log.INFO,"comparing ssids" + wifiInfo.getSSID()
						+ " to " + ssid.toString()); 
				// Only SSID text is compared, not BSSID, so every entry for the connected SSID
				// reports connected.
				return wifiInfo.getSSID().contentEquals(ssid.toString());

			}
		}

		return false;
	}

	public boolean isManaged() {
		// A managed value that was never set counts as false.
		return managed != null ? managed.booleanValue() : false;
	}

	public boolean isPortal() {
		return portal != null ? portal.booleanValue() : false;
	}

	public boolean isPreferred() {
		return preferred;
	}

	public boolean isSecure() throws SecurityUnknownException {
		Boolean secure = ssid.secure();

		if (secure == null) {
			throw new SecurityUnknownException();
		} else {
			return secure;
		}

	}

	/**
	 * Example with now = 1000: when = 1500 gives BLACKLISTED until 1500; when = 500 has expired,
	 * so it is cleared and 0 is stored; when = 0 clears it; any negative value marks it permanent
	 * and keeps that negative time.
	 */
	public ScanEntry setBlacklistedUntil(long when, long now) {
		// First mark blacklisted state:
		if (when > 0) {
			if (when >= now) {
				this.blacklisted = BLACKLISTED;
			} else {
				// no more blacklisted, expired
				this.blacklisted = NOT_BLACKLISTED;
				// Storing 0 keeps getBlacklistedUntil from reporting a time that has already
				// passed.
				when = NOT_BLACKLISTED;
			}
		} else if (when == NOT_BLACKLISTED) {
			this.blacklisted = NOT_BLACKLISTED;
		} else {
			this.blacklisted = PERMANENTLY_BLACKLISTED; 

		}
		blacklistedUntil = when;
		return this;
	}

	public ScanEntry setFirstSeen(long d) {
		firstSeen = d;
		return this;
	}

	public void setInserted(boolean status) {
		inserted = status;
	}

	public ScanEntry setManaged(boolean valid) {
		managed = Boolean.valueOf(valid);
		return this;

	}

	public ScanEntry setPortal(boolean valid) {
		portal = Boolean.valueOf(valid);
		return this;

	}

	public ScanEntry setPreferred(boolean valid) {
		preferred = valid;
		return this;

	}

	public void setPrivate(boolean valid) {
		privateNetwork = valid;
	}

	public final String toString() {
		return String.format("%d,%s,%s,%d,'%s',%s,%s,%s, %s", timestamp,
				bssid, ssid, rssi, capabilities, (isManaged() ? "Y" : "N"),
				(isPortal() ? "Y" : "N"), (inserted ? "Y" : "N"), (preferred ? "Y" : "N"));
	}

	/**
	 * Keyed by SSID string, so every BSSID of a network takes the same state. An SSID missing from
	 * the map leaves the current state unchanged.
	 */
	public ScanEntry updateBlackList(HashMap<String, Long> blacklist, long now) {
		String ssidStr = ssid.getString();
		if (blacklist.containsKey(ssidStr)) {
			long d = (blacklist.get(ssidStr)).longValue();
			this.setBlacklistedUntil(d, now);
			Hotspot.hotspotLog(TAG, "Inheriting blacklisted status for "
					+ ssidStr + "/" + bssid);
		}

		return this;
	}

}
