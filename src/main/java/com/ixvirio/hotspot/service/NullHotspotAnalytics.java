package com.ixvirio.hotspot.service;

import android.content.Context;

import java.util.Map;

/**
 * Implementation of HotspotAnalytics that does nothing.
 */
public class NullHotspotAnalytics implements HotspotAnalytics {
	
	/**
	 * Instantiates a new instance of NullHotspotAnalytics.
	 * @param context
	 */
	public NullHotspotAnalytics(Context context){}
	
	/**
	 * Every method does nothing, so this class can stand in wherever HotspotAnalytics is needed
	 * with no events recorded.
	 */
	@Override
	public void endSession() {	}

	@Override
	public void eventsSent() { }

	@Override
	public void sendEvent(String event) { }

	@Override
	public void sendEvent(String event, Map<String, String> params) { }
	
    @Override
	public void sendEvent(String event, Map<String, String> params, boolean settingsEvent) { }

	@Override
	public void startSession() { }
}
