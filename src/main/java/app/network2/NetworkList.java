/*
 * Keeps a lock-guarded list of Wi-Fi networks that can be added to, emptied, searched by SSID and
 * security, or cut down to one matching entry.
 */
package app.network2;

import app.wifi.WifiNetwork;

import java.util.ArrayList;

/**
 * Container for WifiNetwork objects..
 *
 */
public final class NetworkList {
    private final Object lock = new Object();
    private ArrayList<WifiNetwork> networks;

    NetworkList(){
        networks = new ArrayList<>();
    }


    void add(WifiNetwork network) {
        synchronized (lock) {
            networks.add(network);
        }
    }

     void clear(){
         synchronized (lock){
             networks.clear();
         }
     }

     /**
      * Keeps only the first stored entry matching targetNetwork's SSID and security, not
      * targetNetwork itself; with no target or no match the list ends up empty. Unlike
      * NetworkCollection.getNetwork, exclusive networks are not skipped.
      */
     public void clearExcept(WifiNetwork targetNetwork){
         WifiNetwork network = null;
         if(targetNetwork != null) {
             network = getNetwork(targetNetwork.getSSID(),targetNetwork.security);
         }
         synchronized (lock) {
             networks.clear();
             if(network != null) {
                 networks.add(network);
             }
         }
     }

    public WifiNetwork getNetwork(String ssid, String networkSecurity) {
        synchronized (lock) {
            for (WifiNetwork wifiNetwork : networks) {
                String networkSSID = wifiNetwork.ssid;
                String tempSecurity = wifiNetwork.security;

                if ((ssid.compareTo(networkSSID) == 0) && (networkSecurity.compareTo(tempSecurity) ==0)) {
                    return wifiNetwork;
                }
            }

            return null;
        }
    }


}
