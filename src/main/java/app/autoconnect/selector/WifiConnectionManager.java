package app.autoconnect.selector;

import java.util.List;

/**
 * Contract for driving Wi-Fi connections, scans, key storage, preferred and excluded network
 * lists, and listener registration.
 */
public interface WifiConnectionManager {

    public ConnectionStatus getConnectionState();
    public void registerConnectionStatusListener(ConnectionManager.ConnectionStatusListener statusListener);
    
    /**
     * Returns whether the connect request was accepted; the outcome is reported later through the
     * registered status listeners.
     */
    public boolean connect(WifiNetwork wifiNetwork);
    public boolean disconnect();
    public boolean canRetryConnection();
    /**
     * Expected to be called only after canRetryConnection has returned true.
     */
    public boolean retryConnection(int numberOfAttempts);

    /**
     * Starts a connectivity check; any result arrives through listeners, since nothing is returned
     * here.
     */
    public void testConnectivity();
    
    /**
     * Returns a snapshot of known networks; call startScanForNetworks to refresh it.
     */
    public NetworkState getNetworks();

    public void startScanForNetworks();
    public boolean isAutoConnectEnabled();
    
    /**
     * Updates an existing network secure key.
     */
    public boolean updateNetworkKey(WifiNetwork wifiNetwork);
    /**
     * Delete a network secure key.
     */
    public boolean deleteNetworkKey(WifiNetwork wifiNetwork);
    
    /**
     * Works with userActionForCaptiveLoginReceived to control how long captive portal login is
     * polled for.
     */
    public void resetCaptchaPollingTime();
    public void userActionForCaptiveLoginReceived();

    public void removePreferredNetwork(String preferredNetwork);
    public void addPreferredNetwork(String preferredNetwork);
    public List<String> getPreferredNetworks();

    /**
     * <p>
     * Exclude preferred network from the list of preferred network.
     * </p>
     * 
     * @param preferredNetwork
     *        The Network SSID which needs to be excluded.
     */
    public void excludeNetwork(String preferredNetwork);
    public void removeNetworkFromExcluded (String networkSsid);
    public List<String> getExcludedNetworks();

    /**
     * Return true if there is at least one saved configuration
     * for the network with the given SSID and BSSID.
     * 
     * @param ssid the SSID
     * @param bssid the BSSID
     * @return true if a saved configuration exists
     */
    public boolean hasSavedWifiConfigurations(String ssid, String bssid);

    /**
     * Set TnC accepted
     */
    public void setTncAccepted(boolean tncAccept);

    /**
     * Register a network listener
     */
    public void registerNetworksListener(final ConnectionManager.NetworksListener listener);

    /**
     * Remove a network listener
     */
    public void removeNetworksListener(final ConnectionManager.NetworksListener listener);

    public void registerConnectionListener(final ConnectionManager.ConnectionListener listener);
    public void unregisterConnectionListener(final ConnectionManager.ConnectionListener listener);

    /**
     * Register a wifi state listener
     */
    public void registerWifiStateListener(final ConnectionManager.WifiStateListener listener);

    /**
     * Remove a wifi state listener
     */
    public void removeWifiStateListener(final ConnectionManager.WifiStateListener listener);

    /**
     * Signal level listener
     */
    public void registerSignalLevelListener(final ConnectionManager.SignalLevelListener listener);
    public void removeSignalLevelListener(final ConnectionManager.SignalLevelListener listener);

    /**
     * Pairs with registerConnectionStatusListener, unlike unregisterConnectionListener, which
     * takes the other listener type.
     */
    public void removeConnectionListener(final ConnectionManager.ConnectionStatusListener listener);


}
