/*
 * Event carrying one WifiNetworkInfo connection record, set in the constructor and returned
 * unchanged by getConnectionRecord.
 */
package com.sollevel.events;

import app.profile.WifiNetworkInfo;

public class OMRecentConnectionHistoryEvent extends OMEvent {

	private WifiNetworkInfo connectionRecord;
	
	public OMRecentConnectionHistoryEvent(WifiNetworkInfo connectionRecord) {
		this.connectionRecord = connectionRecord;
	}

	/**
	 * @return the Recent Connection History record
	 */
	public WifiNetworkInfo getConnectionRecord() {
		return connectionRecord;
	}
}
