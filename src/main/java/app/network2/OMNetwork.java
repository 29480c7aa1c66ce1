/*
 * Groups the WifiNetwork entries that share one SSID, keyed by stripped BSSID, so a later entry
 * with the same stripped BSSID replaces the earlier one.
 */
package app.network2;

import app.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OMNetwork {
    public String ssid;
    private HashMap<String,WifiNetwork> wifiNetworksByBssid = new HashMap<String,WifiNetwork>();

    public OMNetwork(WifiNetwork wifiNetwork) {
        this.ssid = wifiNetwork.ssid;
        addWifiNetwork(wifiNetwork);
    }

    public void addWifiNetwork(WifiNetwork wifiNetwork) {
        wifiNetworksByBssid.put(wifiNetwork.bssidStripped, wifiNetwork);
    }


    /**
     * Builds a new list on each call, in HashMap iteration order, which is unspecified.
     */
    public List<WifiNetwork> getWifiNetworks() {
        List<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
        for(Map.Entry<String,WifiNetwork> entry :wifiNetworksByBssid.entrySet()) {
            wifiNetworks.add(entry.getValue());
        }
        return wifiNetworks;
    }
}
