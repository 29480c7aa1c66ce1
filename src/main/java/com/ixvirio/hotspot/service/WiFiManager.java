/*
 * Abstracts the platform Wi-Fi calls the service makes, from listing and adding configured
 * networks to connecting, scanning, toggling the radio, reading scan results and taking locks. The
 * service can therefore run over any implementation of this interface.
 */
package com.ixvirio.hotspot.service;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The Wi-Fi operations the service uses; AndroidWiFiManager implements them on the platform's
 * WifiManager.
 */
public interface WiFiManager {
    void terminate();

    List<WifiConfiguration> getConfiguredNetworks();

    int addNetwork(WifiConfiguration config);

    void disconnect();

    void startScan();

    boolean isWifiEnabled();

    boolean setWifiEnabled(boolean enabled);

    WifiInfo getConnectionInfo();

    int enableNetwork(int netId, boolean disableOthers);

    void reconnect();

    int removeNetwork(int netId);

    void reassociate();

    boolean isWifiApEnabled();

    List<ScanResult> getScanResults();

    WifiManager.WifiLock createWifiLock(int lockType, String tag);
}
