/*
 * Event carrying a DemeterAction, a list of WiFi networks, the current and base session ids, and a
 * no-connect reason code.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

import com.sollevel.demeter.DemeterAction;

import java.util.List;

public class OMDemeterPerceptronEvent extends OMEvent {
    private DemeterAction eventType;
    private List<WifiNetwork> wifiNetworkList;
    private String baseSessionId;
    private String currentSessionId;
    private int noConnectReason;

    /**
     * Keeps the list by reference, so getWifiNetworkList returns the caller's own list.
     */
    public OMDemeterPerceptronEvent(DemeterAction eventType, List<WifiNetwork> wifiNetworkList, double speed, String currentSessionId, String baseSessionId, int noConnectReason) {
	this.eventType = eventType;
	this.wifiNetworkList = wifiNetworkList;
	this.currentSessionId = currentSessionId;
	this.baseSessionId = baseSessionId;
	this.noConnectReason = noConnectReason;
    }

    public String getBaseSessionId() {
	return baseSessionId;
    }

    public String getCurrentSessionId() {
	return currentSessionId;
    }

    public DemeterAction getEventType() {
	return eventType;
    }

    public int getNoConnectReason() {
	return noConnectReason;
    }

    public List<WifiNetwork> getWifiNetworkList() {
	return wifiNetworkList;
    }

}
