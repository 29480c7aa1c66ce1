/*
 * Holds the state that the blackhole state objects share, and gives it out through plain getters
 * and setters with no checks or locking. The constructor fills the context, Wi-Fi manager,
 * database and policy. It leaves the SSID, current state and traffic statistics null and the
 * timestamp at -1 until callers set them.
 */
package com.ixvirio.hotspot.bha;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.hotspot.service.HotspotPolicy;

/**
 * Contains all of the state information shared by all of the BHA state objects.
 */
public class StateContext {
	// Frameworks
	private Context mAndroidContext;
	/**
	 * May be null, because HiddenSnippets.getWifiManager returns null when the Wi-Fi service is
	 * unavailable.
	 */
	private WifiManager mWm;
	
	// BHA specific
	private BlackholeDB mBlackholeDB;
	private SSID mSsid;
	private HotspotPolicy mPolicy;
	/**
	 * StateReceiver calls methods on this value without a null check, so it must be set before
	 * intents arrive.
	 */
	private State mBlackholeState;
	
	// Statistics
	private long mTrafficStatsTs;
	private TrafficStats mTrafficStats;
	
	// Useful debug
	private static final String TAG = StateContext.class.getCanonicalName();

	public StateContext(Context ctx, HotspotPolicy policy) {
		mAndroidContext = ctx;
		mWm = HiddenSnippets.getWifiManager(ctx);
		mBlackholeDB = new BlackholeDB(ctx);
		mSsid = null;
		mPolicy = policy;
		mBlackholeState = null;
		mTrafficStats = null;
		// -1 marks that no traffic statistics timestamp has been recorded yet.
		mTrafficStatsTs = -1;
	}
	
	public BlackholeDB getBlackholeDB() {
		return mBlackholeDB;
	}

	public State getBlackholeState() {
		return mBlackholeState;
	}

	public Context getContext() {
		return mAndroidContext;
	}

	public HotspotPolicy getPolicy() {
		return mPolicy;
	}	
	
	public SSID getSsid() {
		return mSsid;
	}
	
	public TrafficStats getTrafficStats() {
		return mTrafficStats;
	}
	
	public long getTrafficStatsTs() {
		return mTrafficStatsTs;
	}
	
	public WifiManager getWifiManager() {
		return mWm;
	}
	
	/**
	 * Returns the stored state, so a caller can set it and use it in one expression.
	 */
	public State setBlackholeState(State s) {
		mBlackholeState = s;
		return mBlackholeState;
	}
	
	public void setSsid(SSID ssid) {
		mSsid = ssid;
	}
	
	public void setTrafficStats(TrafficStats ts) {
		mTrafficStats = ts;
	}
	
	public void setTrafficStatsTs(long ts) {
		mTrafficStatsTs = ts;
	}	
}
