package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

	// Module tag used in log messages
	private static final String TAG = "HotspotService";
	
	// Current service context
	static Context mContext = null;
	
	// Running service instance
	static HotspotService mServiceContext = null;
	
	// Hotspot session statistics reporter
	private HotspotSessionReporter mSessionReporter;
	
	// The SAFE Hotspot component
	Hotspot mHotspot = null;
	
	// WiFi Manager
	WiFiManager mWm = null;
	
	IntelligentNetworkManager mIntelligentNetworkManager = null;
	
	private HotspotQoE mHotspotQoE = null;
	
	AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	
	// Network of a pending T&C association
	private String mTCSsid = null;
	private String mTCBssid = null;
	
	private boolean mRegistrationResultPending = false;
	
	public boolean mDoingPeriodicAliveCheck = false;
	
	// Hotspot policies
	HotspotPolicy mHotspotPolicy = null;	
	
	private HashMap<String, String> mAliveCheckHeaders = null;
	
	private HotspotNetworkCallback mNetworkCallback;
	
	final Object cellularLock;
	
	/**
	 * Do a login to any modeled Hotspot captive portal we find. If
	 * the current T&C's have been accepted, instruct the "hotspot"
	 * module to do a login on behalf of this device.
	 */
	private boolean doHotspotLogin() {
		
		// Assume that the login fails (until it succeeds)
		boolean result = false;
		
		// Log function entry and time
		Hotspot.hotspotLog(TAG, String.format("doHotspotLogin @ %s", new Date().toString()));
					
		// Return immediately if T&C's have NOT been accepted
		if (!getGlobalTCAccepted()) {
			Hotspot.hotspotLog(TAG, String.format("Need to Accept Global TC"));
			return (result);
		}
		
		// Return immediately if there is no SSID or BSSID (most likely because we
		// are no longer associated)
		WifiInfo wi = mWm.getConnectionInfo();
		String bssid = wi.getBSSID();
		String ssid = wi.getSSID();
		if ((ssid == null) || (ssid.length() == 0) || (bssid == null) || bssid.equals("00:00:00:00:00:00")) {
			Hotspot.hotspotLog(TAG, "Not doing login for null/bad ssid or bssid");
			return (result);
		}
		
		// Get the SSID for the acquired Wi-Fi network
		SSID nssid = new SSID(wi);

		// If this is a temporary T&C association, skip the login and wait for acceptance
		if ((mTCSsid != null) && (mTCBssid != null)) {
			ScanList sl = getScanList();
			SSID tssid = new SSID(mTCSsid, mTCBssid);
			if (nssid.getString().equals(mTCSsid) && sl.isInScanList(tssid)) {
				Hotspot.hotspotLog(TAG, "Not doing login for reconnect to T&C network - wait for acceptance");
				return result;
			} else {
				/* Remove temp. Tc accept entries from blacklist */
				deleteFromBlacklist(mTCSsid, mTCBssid);
				
				/* Remove any previous T&C values */
				setTCNetwork(null, null, null, 0);
			}
		}

		// Check if interval is passed for data backup/reporting to Cloud
		if (handleAggregateReport()) {
			hotspotAggregateReport();
		}
		
		// If this login is embedded within frequent alive checks, then we can not log out
		// intermediate sessions with the backend
		if (mDoingPeriodicAliveCheck == false) {
			// Perform a logout before the next login (TC flow is the same as captive portal flow).
			mHotspot.hotspotDisconnect(false);
			
			// Since this is a new login, we need to end any previous session
			mSessionReporter.sessionEnded();
			
			boolean isSecure;
			try {
				isSecure = isCurrentConnectionSecure();
			} catch (SecurityUnknownException e) {
				// Security could not be determined; default to false.
				Hotspot.hotspotLog(TAG, "Failed to get security type for report");
				isSecure = false;
			}
	
			// Start a new session to track this login
			mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000, nssid, isSecure, false, isMobile4G(mContext));
		}
		
		HotspotHttp.clearAliveCheckHeaders();
		if (mAliveCheckHeaders != null) {
	        Iterator<Map.Entry<String, String>> it = mAliveCheckHeaders.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
				HotspotHttp.addAliveCheckHeader(pairs.getKey(), pairs.getValue());
			}
        }
		
		Hotspot.hotspotLog(TAG, "mDoingPeriodicAliveCheck = " +mDoingPeriodicAliveCheck);

		// Add IntelligentNetworkManager last N switch events as headers to be sent out with HTTP GET
		if (mDoingPeriodicAliveCheck == false) {
			SwitchReporter sr = mIntelligentNetworkManager.switchReporter();
	
			if (sr.switchToLtePresent() == false) {
				/*
				 * No switch to mobile has been recorded: record one caused
				 * by an OS disconnect
				 */
				sr.recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.OS_DISCONNECT);
			}
	
			if (sr.switchToWifiPresent() == false) {
				/*
				 * No switch to Wi-Fi has been recorded: record one caused
				 * by a reconnect
				 */
				sr.recordEvent(SwitchReporter.Switch.TO_WIFI, SwitchReporter.Reason.RECONNECT);
			}
	
			String switchM = sr.getLastReportLte();
			String switchW = sr.getLastReportWiFi();
			if (switchM != null && !switchM.equals("")) {
				HotspotHttp.addAliveCheckHeader("X-DS-SWITCHM", switchM);
			}
			if (switchW != null && !switchW.equals("")) {
				HotspotHttp.addAliveCheckHeader("X-DS-SWITCHW", switchW);
			}
		}

		HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", getRoaming() ? "1" : "0");
		String lteQuality = HotspotRadioControl.isLTENetwork() ? mHotspotQoE.buildLteQualityString() : null;
		if (lteQuality != null) {
			HotspotHttp.addAliveCheckHeader("X-DS-LTE", lteQuality);
		}		
		
		// Call back the Hotspot component to do a login on our behalf
		mHotspot.hotspotLogin(wi);

		// We did try to do a login
		result = true;
		
		return (result);

	}

	/**
	 * Do logout from any modeled Hotspot captive portal we find.
	 */
	private boolean doHotspotLogout() {
		
		// Assume the logout fails
		boolean result = false;
		
		// Try the logout
		try {
			Hotspot.hotspotLog(TAG, "doHotspotLogout");
			if (mHotspot.hotspotCanLogout()) {
				WifiInfo wi = mWm.getConnectionInfo();
				mHotspot.hotspotLogout(wi);
				result = true;
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		
		return (result);
		
	}

	/**
	 * Ask the Hotspot module to register this device, unless a
	 * registration result is still pending.
	 */
	final void doHotspotRegister(int retries) {
		Hotspot.hotspotLog(TAG, Log.INFO, "doHotspotRegister" + retries);
		if (mRegistrationResultPending == false) {
			mRegistrationResultPending = true;
			mHotspot.hotspotRegister(retries);
			mOutstandingThreads.incrementAndGet();
	
		}
	}

	/**
	 * Update the security type of the current session and refresh its
	 * counter values.
	 */
	private void doStatsUpdate() {
		boolean security;
	
		// Register the security type, which could have changed, and update the
		// stats for the current interface
		try {
			security = isCurrentConnectionSecure();
			mSessionReporter.setSecurityType(security);
			mSessionReporter.getUpdatedCounterValues(false);
	
		} catch (SecurityUnknownException e) {
			Hotspot.hotspotLog(TAG, "Failed to get security type for current network; skipping");
		}
	}

	/**
	 * Enable all configured networks that are disabled. 
	 */
	private void enableAllNetworkEntries() {
		try {
			List<WifiConfiguration> wcl = mWm.getConfiguredNetworks();
	
			if (wcl != null) {
				for (WifiConfiguration wc : wcl) {
					if (wc.status == WifiConfiguration.Status.DISABLED) {
						Hotspot.hotspotLog(TAG, "enabledAll: enabling " + wc.networkId + " (" + com.ixvirio.hotspot.core.SSID + ")");
						mWm.enableNetwork(wc.networkId, false);
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}

	/**
	 * Generate pseudo-random VPN password.
	 */
	private String generateVPNPassword() {
		/* Generate distinct VPN password every time */
		return Long.toString(HotspotUtil.generateRandom(12));
	}

	/**
	 * Generate deterministic device unique VPN username
	 */
	private String generateVPNUsername(String macAddress) {
		return (CoreUtils.md5(macAddress) + "@safetynet.lan");
	}

	/**
	 * Get a broadcast PendingIntent for the scheduler alarm, with the package
	 * name constrained to the app.
	 */
	private PendingIntent getAlarmPendingIntent() {
		Intent serviceIntent = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");
		serviceIntent.setPackage(getPackageName());
		serviceIntent.setAction("com.ixvirio.hotspot.SchedulerAlarmEvent");

		return PendingIntent.getBroadcast(this.mContext, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Android ID is a pseudorandom number that is generated at the device's
	 * first boot. The ID remains constant for the lifetime of the device (i.e.,
	 * until factory reset).
	 */
	private String getAndroidId() {

		BigInteger android_id = new BigInteger((String) Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID), 16);
		return (android_id.toString());
	}

	/**
	 * Create a default Auto Sign-up password
	 */
	private String getAutoSignupPassword() {
		String password = null;
		String id = null;

		// Get this device's phoneNumber or MAC address

		Integer encryptOption = ResourceHelper.getInteger(this, "msisdn");
		if (encryptOption == null) {
			encryptOption = 0;
		}
		
		Hotspot.hotspotLog(TAG, "getAutoSignupPassword: encryptOption = " + encryptOption);
		
		
		if (encryptOption == 1) {
			id = getHashedPhoneNumber();
		} else if (encryptOption == 999) {
			id = getAndroidId();
		} else {
			id = getPhoneNumber();
		}

		// If there is a phone number
		if ((id != null) && (id.length() > 0)) {
			password = getAutoSignupPasswordFromPhoneNumber(id);
		}
		
		// There is no phone number
		else {
			if (ResourceHelper.getBoolean(mContext, "require_phone_number")) {
				// The config file indicates no phone number means no sign-up
			} else {
				// If we have the MAC of the Wi-Fi interface, use that
				id = getMacAddress();
				if (id != null) {
					password = getAutoSignupPasswordFromMacAddress(id);
				}
			}
		}
		
		return (password);
		
	}

	private static String getAutoSignupPasswordFromMacAddress(String id) {
		// Return default value
		return (CoreUtils.md5(id).substring(0, 8));
	}

	private static String getAutoSignupPasswordFromPhoneNumber(String id) {
		// Return default value
		return (CoreUtils.md5(id).substring(0, 8));
	}

	/**
	 * Create a default Auto Sign-up username
	 */
	private String getAutoSignupUsername() {
		String username = null;

		String id = null;

		// Get this device's phoneNumber
		Integer encryptOption = ResourceHelper.getInteger(this, "msisdn");
		if (encryptOption == null) {
			encryptOption = 0;
		}
		
		Hotspot.hotspotLog(TAG, "getAutoSignupUsername: encryptOption = " + encryptOption);
		
		
		if (encryptOption == 1) {
			id = getHashedPhoneNumber();
		} else if (encryptOption == 999) {
			id = getAndroidId();
		} else {
			id = getPhoneNumber();
		}

		if ((id != null) && (id.length() > 0)) {
			username = getAutoSignupUsernameFromPhoneNumber(id);
		} else {
			if (ResourceHelper.getBoolean(mContext, "require_phone_number")) {
				// The config file indicates no phone number means no sign-up
			} else {
				// If we have the MAC of the Wi-Fi interface, we'll use that
				id = getMacAddress();
				if (id != null) {
					username = getAutoSignupUsernameFromMacAddress(id);
				}
			}
		}
		
		return (username);
		
	}

	private static String getAutoSignupUsernameFromMacAddress(String id) {
		return (id);
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String id) {
		return (id);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Network getCellularNetworkByParsingAllNetworks(ConnectivityManager cm, int count) {
		synchronized (cellularLock) {
			// iterate through the available networks
			Network result = null;
			try {
				Network[] networks = cm.getAllNetworks();
				for (int i = 0; i < networks.length && result == null; i++) {
					Network net = networks[i];
					Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork :: net desc" + net.toString());
					NetworkInfo netInfo = cm.getNetworkInfo(net);
					Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork ::  Network type = " + netInfo.getType());
					Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork ::  Network subtype = " + netInfo.getSubtype());
					if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						result = net;
						Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork ::  Cellular Network = " + net.toString());
						return result;
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG, e);
			}

			// Retry after a second while attempts are left
			if (count > 0) {
				try {
					cellularLock.wait(1000L);
				} catch (InterruptedException e) {
					Hotspot.hotspotLog(TAG, Log.INFO, "parsing network interrupted");
				}
				return getCellularNetworkByParsingAllNetworks(cm, count - 1);
			}
			return null;
		}
	}

	private WifiConfiguration getConfiguredNetwork(int netId) {
		if (netId >= 0) {
			List<WifiConfiguration> wcl = mWm.getConfiguredNetworks();
	
			if (wcl == null) {
				return null;
			}
			
			for (WifiConfiguration wc : wcl) {
				if (wc != null) {
					if (wc.networkId == netId) {
						return wc;
					}
				}
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	private Network getDefaultBearer() {
		// Get the default bearer
		Network result = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				result = cm.getBoundNetworkForProcess();
			}
		} else if (Build.VERSION.SDK_INT >= 21) {
			result = ConnectivityManager.getProcessDefaultNetwork();
		}
		return result;
	}

	/**
	 * Get the IMEI for this device.
	 */
	private String getDeviceId_2() {
		String deviceId = null;

		// Try to get the IMEI
		try {
			TelephonyManager t = new TelephonyManager(this);
			deviceId = t.getDeviceId();
		} catch (Exception e) {
			// We can not acquire the IMEI
		}

		return (deviceId);

	}
	
	private PendingIntent getEULANoticePendingIntent() {
		Intent serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		serviceIntent.setPackage(getPackageName());
		serviceIntent.putExtra("displayed", false);
		return PendingIntent.getService(this.mContext, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private boolean getEulaScreenDisplayedState() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getBoolean("eula-screen-displayed", false);
	}
	
	
	public static String getFailedQosBssid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getString("failed-qos-bssid", null);
	}
		
	/**
	 * Get the active entries of the current scan list, or null when there
	 * is no scan permission.
	 */
	private List<ScanEntry> getFilteredScanResults() {

		List<ScanEntry> filteredList = null;
	
		Hotspot.hotspotLog(TAG, "getFilteredScanResults() called");
		
		// Don't attempt scan if we do not have permission
		if (haveScanPermission() == false) {
			Hotspot.hotspotLog(TAG, "getFilteredScanResults: no scan (location) permission");
			return filteredList; 
		}
		
		// Get the active entries of the scan list
		ScanList sl = getScanList();
		filteredList = sl.getActive();

		return filteredList;
		
	}

	/**
	 * Get an MD5-hashed phone number for this device.
	 */
	private String getHashedPhoneNumber() {
		String hashedPhoneNumber = null;
		try {
			String phoneNumber = getPhoneNumber();
			hashedPhoneNumber = CoreUtils.md5(phoneNumber);
		} catch (Exception e) {
			// We can not get the phone number
		}
		return (hashedPhoneNumber);
	}

	/**
	 * Get a reference to the SAFE Hotspot service.
	 */
	public static HotspotService getInstance() {
		return (mServiceContext);
	}

	/**
	 * Get MAC address of current Wi-Fi interface.  If there is no interface
	 * found, or the MAC is not available, the method returns null.
	 */
	private String getMacAddress() {
		String macAddress = null;
		try {
			WifiManager m = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (m != null) {
				WifiInfo wi = m.getConnectionInfo();
				if (wi != null) {
					macAddress = wi.getMacAddress();
				}
			}
			if (macAddress != null) {
				// Strip colons from MAC address text
				macAddress = macAddress.replaceAll(":", "");
			}
		} catch (Exception e) {
			// Could not get the MAC address.
		}
		
		return (macAddress);
		
	}

	/**
	 * Return the phone number of this device, or null if it is not available.
	 */
	private String getPhoneNumber() {
		String phoneNumber = null;
		
		if (havePhoneStatePermission()) {
			try {
				TelephonyManager t = new TelephonyManager(this);
				phoneNumber = t.getLine1Number();
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "getPhoneNumber: Exception getting number: " + e.toString());
			}
		} else {
			Hotspot.hotspotLog(TAG, "getPhoneNumber: No phone state permission; can't read number");
		}
		
		return (phoneNumber);
		
	}

	/**
	 * Get a hotspot profile for the specified SSID, unless the SSID is
	 * statically blacklisted.
	 */
	private HotspotProfile getProfile(HotspotDB providerDb, SSID nssid, boolean infra_ap) {

		HotspotProfile profile;
		if (HotspotUtil.isStaticallyBlacklisted(mContext, nssid.toString())) {
			/*
			 * Static blacklist exists and the current SSID is found in the SSIDs
			 * list
			 */
			profile = null;
		} else {
			/* Get the profile from the provider database */
			profile = providerDb.getProfile(nssid, infra_ap);
		}

		return (profile);

	}

	/**
	 * Get Registration status from Shared Preferences and map it to a
	 * numeric state, to make it easier to process.
	 */
	final int getRegState() {
		String stateText;
		int regState;
		
		// Get registration status as String
		SharedPreferences prefs = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		stateText = prefs.getString("registration-status", "unknown");
		
		// Map status from String to numeric state: 150 complete, 151 pending, 153 unknown
		regState = 153;
		if ((stateText != null) && stateText.equals("pending")) {
			regState = 151;
		} else if ((stateText != null) && stateText.equals("complete")) {
			regState = 150;
		}
		
		Hotspot.hotspotLog(TAG, "regStatus: " + stateText + "; regState: " + regState);
		
		// Return mapped registration status
		return (regState);
		
	}

	/**
	 * Get the count of aggregate report failures from persistent storage.
	 */
	private int getReportFailures() {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getInt("report-failures", 0);
	}

	/**
	 * Get the number of seconds until the next aggregate report.
	 */
	private long getReportingInterval(boolean failed) {
		long result;
		
		int failures = failed ? incReportFailures() : 0;
		
		if (failed && (failures < mHotspotPolicy.getValueInteger("reporting-retries", 10) + 1)) {
			result = mHotspotPolicy.getValueInteger("reporting-failure-delay", 5 * 60); /* seconds == 5 minutes */
		} else {
			result = mHotspotPolicy.getValueInteger("reporting-interval", 24 * 60 * 60); /* seconds == 24 hours. */
			setReportFailures(0);
		}
		
		if (result > (30 * 24 * 60 * 60)) {
			/* seconds in 30 days */
			result = mHotspotPolicy.getValueInteger("reporting-failure-delay", 5 * 60); /* seconds == 5 minutes. */
		}
		
		return (result);
		
	}

	/**
	 * Get the security code of the said configuration: 0 open, 1 WEP,
	 * 2 EAP or IEEE 802.1x, 4 PSK.
	 * @param wc wifi network configuration.
	 */
	private int getSecurity(WifiConfiguration wc) {
		int security = 1;

		if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {

			security = 4;

		} else if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {

			security = 2;

		} else if (wc.wepKeys[0] == null) {

			security = 0;

		}
		return security;
	}

	/**
	 * Fetch Safetynet network type from Hotspot Safetynet Policy.
	 */
	private String getVpnPolicyNetworkType() {
		return (mHotspotPolicy.getValueString("safetynet-network-type"));
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Network getWiFiNetworkUsingNetworkCallback(ConnectivityManager cm) {
		Network wifiNet = null;
		try {
			if (mNetworkCallback == null) {
				Hotspot.hotspotLog(TAG, "getWiFiNetwork: Creating callback");
				try {
					mNetworkCallback = new HotspotNetworkCallback(this);
				} catch (Exception e1) {
					Hotspot.hotspotLog(TAG, Log.ERROR, "Failed to create Network callback");
					Hotspot.hotspotLogStackTrace(TAG, e1);
					return wifiNet;
				}
			} else {
				Hotspot.hotspotLog(TAG, "getWiFiNetwork: Re-using old callback");
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}

		try {
			if (Build.VERSION.SDK_INT >= 21) {
				cm.requestNetwork(
						new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)
								.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).build(),
						mNetworkCallback);
			}				
		} catch (Exception e1) {
			Hotspot.hotspotLogStackTrace(TAG, e1);
		}
		
		try {
			mNetworkCallback.block();
		} catch (InterruptedException e) {
			Hotspot.hotspotLog(TAG, "Interrupted waiting for Network object");
			Hotspot.hotspotLogStackTrace(TAG, e);
		}catch (Exception e1) {
			Hotspot.hotspotLogStackTrace(TAG, e1);
		}
		Hotspot.hotspotLog(TAG, "Leaving getWiFiNetwork");
		wifiNet = mNetworkCallback.network();
		return wifiNet;
	}

}
