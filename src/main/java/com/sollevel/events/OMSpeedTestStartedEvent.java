package com.sollevel.events;

/**
 * 
 * Event that is formulated once speedtest test is started. <br>
 * It carries the type of the network used by the speedtest.
 */
public class OMSpeedTestStartedEvent extends OMEvent {

	private String networkType;
	/**
	 * Set by the caller to flag whether the speed test runs on the network that name refers to.
	 */
	private boolean ipassNw;

	public OMSpeedTestStartedEvent(final String networkType, final boolean ipassNw) {
		this.networkType = networkType;
		this.ipassNw = ipassNw;
	}

	public String getNetworkType() {
		return networkType;
	}

	public boolean isIpassNw() {
		return ipassNw;
	}
}
