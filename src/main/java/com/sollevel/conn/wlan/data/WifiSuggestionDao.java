/*
 * Declares storage operations for Wi-Fi suggestion records looked up by SSID: insert,
 * connection-time and removal updates, clearing, and several filtered reads.
 */
package com.sollevel.conn.wlan.data;

import java.util.List;

public interface WifiSuggestionDao {
    long insertSSID(WifiSuggestion suggestion);

    int updateConnected(final String ssid, final long last_connected_at);

    int setRemoved(final String ssid, final boolean is_removed);

    List<WifiSuggestion> getAll();

    int clear();

    WifiSuggestion getWifiSuggestion(String ssid);

    List<WifiSuggestion> getNonEAPNetworks();

    List<WifiSuggestion> getLeastConnectedOpenNetworks();
}
