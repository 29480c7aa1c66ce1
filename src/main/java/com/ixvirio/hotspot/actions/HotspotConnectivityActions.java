package com.ixvirio.hotspot.actions;

import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.ScanEntry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implements the behavior for connectivity preference preferences.
 */
public class HotspotConnectivityActions {
	private static final String TAG = "HotspotConnectivityPreference";  
	private static HotspotConnectivityActions mInstance = new HotspotConnectivityActions(); 
	/**
	 * Replaced wholesale by setScanList rather than edited in place, so a list already handed out
	 * by getCurrentScanList keeps its old contents.
	 */
	private ArrayList<ScanEntry> mScanList = new ArrayList<ScanEntry>()  ;
	/**
     * Fired to notify that the current scan list has updated.
     */
    public static final String SCANLIST_UPDATE = "com.ixvirio.curator.Action.SCANLIST_UPDATED";
    
    /**
     * Fired to notify that a network evaluation is being made.
     */
    public static final String NETWORK_EVALUATION = "com.ixvirio.curator.Action.NETWORK_EVALUATION";
	
	
	
	public static HotspotConnectivityActions getInstance()  { 
		if(mInstance == null) { 
			mInstance = new HotspotConnectivityActions(); 
		}
		return mInstance;	
	}
	private HotspotConnectivityActions()  { 
	}
	
	/**
     * Sets the shared preference for network connectivity.
     * 
     * @param prefValue
     *            The preference for connectivity.
     */
	public void doSetPreference(Double prefValue) {
		// Every accessor here checks HotspotService.getInstance() for null and falls back to a
		// default, so callers get a value even while the service is not running.
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			appsvc.getIntelligentNetworkManager().setConnectivityPreference(prefValue);
			// The scheduler runs right away so the new preference takes effect without waiting for
			// the next scheduled pass.
			appsvc.runSchedulerNow();
		}
	}
	
	public void doStart() {
		
	}
	public void doStop() {
		
	}
	/**
     * Gets the shared preference for network connectivity.
     * 
     * @return The preference for connectivity, 0.5 when the service is not running.
     */
	public Double doGetPreference() {
		// Neutral default returned when the service is not running.
		Double result = 0.5;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			result = appsvc.getIntelligentNetworkManager().connectivityPreference();
		}
		return result;
	}
	
	
	
    /**
     * Provides the current size of the RSSI meter in bars.
     * 
     * @return An integer value representing how many bars should be shown for
     *         the mobile network.
     */
	public int getCellularBars() {
		int result = 0;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			result = appsvc.getHotspotQoE().getMobileSignalBars();
		}
		return result;
	}

	public String getCellularNetworkDescription() {
		String result = "Unknown";
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) { 
			result = appsvc.getIntelligentNetworkManager().getMobileNetworkDescription();
		}		
		return result;
	}

	public double getCellularQoS() {
		// A value of -1 here means no measurement because the service was not available, unlike
		// getWifiQoS, whose fallback is 0.
		double result = -1;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			result = appsvc.getIntelligentNetworkManager().currentMobileQoS();
		}
		return result;
	}

	public double getCellularThroughput() {
		double result = -1;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			result = appsvc.getHotspotQoE().getQoSCalcDataTraffic("mobile");
		}
		return result;
	}

	public ArrayList<ScanEntry> getCurrentScanList() {
		// Returns the live list itself, not a copy, so callers see the snapshot from the last
		// setScanList call.
		return mScanList;
	}

	public boolean getMobile4G() {
		boolean result = false;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			result = appsvc.isMobile4G(appsvc.getApplicationContext());
		}
		return result;
	}

	public double getMobileSuppressedThroughput() {
		double mobileSuppressedThroughput = -1.0;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			mobileSuppressedThroughput = appsvc.getIntelligentNetworkManager().getLastSuppressedMobileDataRate();
		}
		return mobileSuppressedThroughput;
	}

	/**
	 * Returns null if the service is not running.
	 */
	public Integer getThroughputThreshold() {
		Integer result = null;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			// Get the appropriate policy value
			result = appsvc.getHotspotPolicy().getValueInteger("qos-low-data-traffic-threshold");
		}
		return result;
	}

    /**
     * Provides the current size of the RSSI meter in bars.
     * 
     * @return An integer value representing how many bars should be shown for
     *         the WiFi network.
     */
	public int getWifiBars(int rssi) {
		int result = 0;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			result = appsvc.getHotspotQoE().convertWifiRssiToSignalBars(rssi);
		}
		return result;
	}

	public double getWifiQoS() {
		// The fallback is 0 rather than the -1 used by the cellular and throughput getters.
		double result = 0;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			result = appsvc.getIntelligentNetworkManager().currentWifiQoS();
		}
		return result;
	}

	public double getWifiSuppressedThroughput() {
		double wifiSuppressedThroughput = -1.0;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			wifiSuppressedThroughput = appsvc.getIntelligentNetworkManager().getLastSuppressedWifiDataRate();
		}
		return wifiSuppressedThroughput;
	}

	public double getWifiThroughput() {
		double result = -1;
		HotspotService appsvc = HotspotService.getInstance();
		if(appsvc != null) {
			result = appsvc.getHotspotQoE().getQoSCalcDataTraffic("wifi");
		}
		
		return result;
	}

	/**
	 * The broadcast is limited to this package. It needs the service instance, so calling it with
	 * no running service throws.
	 */
	public void scanlistTriggered() {
		Hotspot.hotspotLog(TAG, Log.INFO, "ScanlistTriggered");
		Intent scanlistIntent = new Intent(SCANLIST_UPDATE);
		scanlistIntent.setPackage(HotspotService.getInstance().getPackageName());
		HotspotService.getInstance().sendBroadcast(scanlistIntent);
		
	}

	public void setScanList(Collection<ScanEntry> entries) {
		// Copies the entries so later changes to the caller's collection do not reach the stored
		// scan list. A null collection throws.
		mScanList = new ArrayList<ScanEntry>(entries);		
	}
}
