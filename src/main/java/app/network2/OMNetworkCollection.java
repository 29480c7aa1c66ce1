/*
 * Holds a lock-guarded list of OMNetwork groups, each named by an SSID, and answers per-SSID and
 * per-BSSID queries about their member networks. Groups are added with addOMNetworks;
 * addWifiNetworks then places each network into the group with its SSID, so a network is dropped
 * if its group is not yet present. Lookups resolve an SSID to a group through getOMNetwork and
 * then scan a freshly built member list.
 */
package app.network2;

import app.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class OMNetworkCollection {

    private final Object lock = new Object();
    private ArrayList<OMNetwork> omNetworks;

    OMNetworkCollection() {
        omNetworks = new ArrayList<OMNetwork>();
    }

    void addOMNetworks(ArrayList<OMNetwork> newOmNetworks)
    {
        synchronized (lock) {
            omNetworks.addAll(newOmNetworks);
        }
    }

    /**
     * Only the first group with a matching SSID receives each network; a network with no matching
     * group is skipped without notice.
     */
    void addWifiNetworks(List<WifiNetwork> wifiNetworks) {
        synchronized (lock) {
            for(WifiNetwork wifiNetwork : wifiNetworks) {
                for(OMNetwork omNetwork : omNetworks) {
                    if (omNetwork.ssid.compareTo(wifiNetwork.ssid) == 0) {
                        omNetwork.addWifiNetwork(wifiNetwork);
                        break;
                    }
                }
            }
        }
    }

    void clearOMNetworks()
    {
        synchronized(lock) {
            omNetworks.clear();
        }
    }

    /**
     * Keeps only this collection's own group for targetNetwork's SSID, or nothing when the target
     * is null or has no group.
     */
    void retainOMNetwork(WifiNetwork targetNetwork)
    {
        OMNetwork omNetwork = null;
        if(targetNetwork != null) {
            omNetwork = getOMNetwork(targetNetwork.getSSID());
        }
        synchronized(lock) {
            omNetworks.clear();
            if(omNetwork != null) {
                omNetworks.add(omNetwork);
            }
        }
    }

    /**
     * @return copy of the cached Network List
     */
    public ArrayList<OMNetwork> getAllOMNetworks() {
        synchronized (lock) {
            ArrayList<OMNetwork> arr = new ArrayList<OMNetwork>();
            arr.addAll(omNetworks);
            return arr;
        }
    }


    /**
     * Collects the stripped BSSID of each member; an unknown SSID yields an empty list rather than
     * null.
     */
    public List<String> getAssociatedBSSIDs(String ssid) {
        List<String> assocBSSIDs = new ArrayList<String>();
        List<WifiNetwork> wifiNetworks = getWifiNetworks(ssid);
        if (wifiNetworks != null) {
            for (ListIterator<WifiNetwork> iterator = wifiNetworks.listIterator(); iterator.hasNext(); ) {
                assocBSSIDs.add(iterator.next().bssidStripped);
            }
        }
        return assocBSSIDs;
    }

    /**
     * Matches the full BSSID from getBSSID(), not the stripped form used by getAssociatedBSSIDs,
     * and returns -1 when the SSID group or the BSSID is not found.
     */
    public double getFrequencyValue(String ssid, String bssid) {
        List<WifiNetwork> wifiNetworks = getWifiNetworks(ssid);
        if (wifiNetworks != null) {
            for (WifiNetwork wifiNetwork : wifiNetworks) {
                if (wifiNetwork.getBSSID() != null && wifiNetwork.getBSSID().equals(bssid)) {
                    return wifiNetwork.getFrequency();
                }
            }
        }
        return -1;
    }


    public OMNetwork getOMNetwork(String ssid) {
        synchronized (lock) {
            for (OMNetwork omNetwork : omNetworks) {
                String tempSSID = omNetwork.ssid;
                if (ssid.compareTo(tempSSID) == 0) {
                    return omNetwork;
                }
            }
            return null;
        }
    }

    /**
     * Holds the lock while calling getWifiNetworks, which re-enters the same monitor; returns null
     * when nothing matches.
     */
    public WifiNetwork getWiFiNetwork(String ssid, String bssid) {
        synchronized (lock) {
            List<WifiNetwork> wifiNetworks = getWifiNetworks(ssid);
            if (wifiNetworks != null) {
                for (WifiNetwork wifiNetwork : wifiNetworks) {
                    if (wifiNetwork.getBSSID() != null && wifiNetwork.getBSSID().equals(bssid)) {
                        return wifiNetwork;
                    }
                }
            }
            return null;
        }
    }



    /**
     * Returns null rather than an empty list for an unknown SSID, so callers check for it.
     */
    public List<WifiNetwork> getWifiNetworks(String ssid) {
        synchronized (lock) {
            OMNetwork omNetwork = getOMNetwork(ssid);
            return omNetwork!= null ?  omNetwork.getWifiNetworks() : null;
        }
    }

    /**
     * Sets the status on every member of the SSID's group; the network objects are shared, so the
     * change shows wherever those networks are held.
     */
    public void setThemisRankingStatus(String ssid, int status) {
        List<WifiNetwork> wifiNetworks = getWifiNetworks(ssid);
        if (wifiNetworks != null) {
            for (ListIterator<WifiNetwork> iterator = wifiNetworks.listIterator(); iterator.hasNext(); ) {
                WifiNetwork wifiNetwork = iterator.next();
                wifiNetwork.setThemisRankingStatus(status);
            }
        }
    }
}
